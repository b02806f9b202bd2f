/*
 * Fills in default start and end dates while a new timeline record is being entered, and only for
 * entity configs whose model type is one of the two no-overlap types. setDefaultDateForNew runs
 * for a new record, setDefaultDateForPropChanged when a logic-key field changes, and
 * setEndDateDefaultVal when startdate changes. Each acts only once every logic-key value is
 * non-empty. The first two fill blanks with today and the maximum effective end date, but only
 * when no timeline data exists yet for that key. The third derives the end date from stored rows
 * for the key, so it acts only when such rows exist.
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;
import kd.hr.hbp.formplugin.web.timeline.util.TimeLinePluginUtil;

/**
 * @Description: 表单默认值处理器
 */
public class TimelineFormDefaultValProcessor extends TimelineFormCommonProcessor {

    /**
     * Records query failures and the derived start date in setEndDateDefaultVal.
     */
    private static final Log LOGGER = LogFactory.getLog(TimelineFormDefaultValProcessor.class);

    public TimelineFormDefaultValProcessor(TimelineTplFormEdit plugin) {
        super(plugin);
    }

    /**
     * 新增时，如果逻辑主键不为空，则设置默认日期范围
     */
    public void setDefaultDateForNew() {
        TimelineEntityConf entityConfig = getEntityConfig();
        // Stops for a missing config, a record loaded from the database, or any model type other
        // than the two no-overlap types.
        if (entityConfig == null || getModel().getDataEntity().getDataEntityState().getFromDatabase()
                || (entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP
                        && entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP)) {
            return;
        }
        boolean hasNullVal = false;
        // The scan stops at the first logic key whose value renders as an empty string, so
        // defaults are written only for a fully keyed record.
        for (String logicKey : entityConfig.getLogicKey()) {
            String val = TimeLineServiceUtil.getLogicKeyValToString(getModel().getDataEntity(), logicKey);
            if (HRStringUtils.isEmpty(val)) {
                hasNullVal = true;
                break;
            }
        }
        if (!hasNullVal) {
            // 如果不存在时间轴数据才设置默认日期
            if (!TimeLineServiceUtil.isExistTimelineData(getModel().getDataEntity(), entityConfig.getLogicKey())) {
                setDefaultDate();
                // 设置结束日期为disable状态
                getView().setEnable(Boolean.FALSE, "enddate");
                // Clears the changed flag so the programmatically written dates do not mark the
                // new form as modified.
                getModel().setDataChanged(false);
            }
        }

    }

    /**
     * 逻辑主键某个属性变化的时候，如果日期范围为空，则设置默认日期范围，限制为互斥模型时才设置
     *
     * @param propName 属性名称
     */
    public void setDefaultDateForPropChanged(String propName) {
        TimelineEntityConf entityConfig = getEntityConfig();
        // Uses the same guards as the new-record path, plus the changed property must be a logic
        // key, so edits to other fields never trigger defaults.
        if (getModel().getDataEntity().getDataEntityState().getFromDatabase() || entityConfig == null
                || !entityConfig.getLogicKey().contains(propName) || (entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP && entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP)) {
            return;
        }
        boolean hasNullVal = false;
        for (String logicKey : entityConfig.getLogicKey()) {
            String val = TimeLineServiceUtil.getLogicKeyValToString(getModel().getDataEntity(), logicKey);
            if (HRStringUtils.isEmpty(val)) {
                hasNullVal = true;
                break;
            }
        }
        // Unlike the new-record path, at least one date must still be blank, and the changed flag
        // is left as it is.
        if (!hasNullVal) {
            // 如果不存在时间轴数据才设置默认日期
            if ((getModel().getValue("startdate") == null
                    || getModel().getValue("enddate") == null)
                    && !TimeLineServiceUtil.isExistTimelineData(getModel().getDataEntity(),
                            entityConfig.getLogicKey())) {
                // setDefaultDate fills only whichever of the two dates is null.
                setDefaultDate();
                // 设置结束日期为disable状态
                getView().setEnable(Boolean.FALSE, "enddate");
            }
        }

    }

    /**
     * <p>仅对不间断无重叠模型的新增数据生效：开始日期不为空且结束日期为空时，设置结束日期的默认值。</p>
     * <p>若存在包含开始日期的数据，则取其结束日期之后的下一条开始日期-1；否则取相同逻辑键下最小的开始日期-1；都没有时取最大有效结束日期。</p>
     *
     * @param propName 属性名称
     */
    public void setEndDateDefaultVal(String propName) {

        // Only a change to startdate drives this derivation.
        if (!HRStringUtils.equals(propName, "startdate")) {
            return;
        }
        TimelineEntityConf entityConfig = getEntityConfig();
        // Only the no-interruption, no-overlap model gets a derived end date; an unconfigured entity
        // gets none.
        if (entityConfig == null || entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
            return;
        }
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");

        // Acts only on an unsaved record that has a start date but no end date, so an end date the
        // user has entered is never overwritten.
        if (!getModel().getDataEntity().getDataEntityState().getFromDatabase() && startDate != null && endDate == null) {

            // With no stored rows for this key there is nothing to derive from, so the end date is
            // left unchanged.
            if (logicKeyHasNullVal() || !TimeLineServiceUtil.isExistTimelineData(getModel().getDataEntity(), getEntityConfig().getLogicKey())) {
                return;
            }

            String entityNumber = getModel().getDataEntityType().getName();
            // Fallback used when neither query yields a following start date.
            Date defaultEndDate = TimeLineServiceUtil.getMaxEffEndDate();

            // Limits both queries below to rows that share this record's logic-key values.
            QFilter logicKeyQFilter = TimeLineServiceUtil.getQueryTimelineQFilter(getModel().getDataEntity(), getEntityConfig().getLogicKey());

            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
            // 查询包含开始日期的数据
            DynamicObject dy = helper.queryOriginalOne("enddate", new QFilter[]{
                    new QFilter("startdate", "<=", startDate),
                    new QFilter("enddate", ">=", startDate),
                    logicKeyQFilter});
            Date firstStartDate = null;
            // No stored row covers startDate, so the earliest start date under the key is taken
            // instead.
            if (dy == null) {
                // 相同逻辑键下最小的开始日期
                try (DataSet dataSet = helper.queryDataSet("Timeline setEndDateDefaultVal QueryFirst",
                        "startdate",
                        new QFilter[]{logicKeyQFilter}, "startdate", 1)) {
                    // Each query is ordered by startdate with a limit of 1, so this loop body runs
                    // at most once.
                    for (Row row:dataSet) {
                        firstStartDate = row.getDate("startdate");
                    }
                }catch (Exception exception) {
                    // A failed query is only logged and leaves firstStartDate null, so the end
                    // date falls back to the maximum effective end date.
                    LOGGER.error(exception);
                }
            } else {
                // 开始日期大于dy的结束日期的最小开始日期
                QFilter startDateFilter = new QFilter("startdate", ">", dy.getDate("enddate"));

                // Example: with rows covering days 10–19 and starting again at day 25, a start on
                // day 12 falls inside 10–19. The next start after 19 is 25, so the end date
                // becomes 24.
                try(DataSet dataSet =  helper.queryDataSet("Timeline setEndDateDefaultVal QueryNext", "startdate",
                        new QFilter[]{logicKeyQFilter, startDateFilter}, "startdate", 1)) {
                    for (Row row:dataSet) {
                        firstStartDate = row.getDate("startdate");
                    }
                }catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }

            LOGGER.info("TimelineFormDefaultValProcessor.setEndDateDefaultVal firstStartDate: {}", firstStartDate);
            if (firstStartDate != null) {
                // Ending one day before the next stored start keeps the ranges contiguous, with
                // neither a gap nor an overlap.
                defaultEndDate = HRDateTimeUtils.addDay(firstStartDate, -1L);
            }
            // The value is written even when it is only the fallback maximum date.
            getModel().setValue("enddate", defaultEndDate);

        }
    }

    /**
     * Returns true as soon as any logic key renders as empty; this is the same check the two
     * public methods perform inline.
     */
    private boolean logicKeyHasNullVal() {
        // 逻辑键有空值则不查询日期范围
        boolean hasNullVal = false;
        Set<String> logicKeys = getEntityConfig().getLogicKey();
        for (String logicKey : logicKeys) {
            String val = TimeLineServiceUtil.getLogicKeyValToString(getModel().getDataEntity(), logicKey);
            if (HRStringUtils.isEmpty(val)) {
                hasNullVal = true;
                break;
            }
        }
        return hasNullVal;
    }

    /**
     * 设置日期范围默认值
     */
    private void setDefaultDate() {
        // Each date is filled only when blank, so a value already entered survives.
        if (getModel().getValue("startdate") == null) {
            getModel().setValue("startdate", TimeLinePluginUtil.getTodayDate());
        }
        if (getModel().getValue("enddate") == null) {
            getModel().setValue("enddate", TimeLineServiceUtil.getMaxEffEndDate());
        }
    }
}

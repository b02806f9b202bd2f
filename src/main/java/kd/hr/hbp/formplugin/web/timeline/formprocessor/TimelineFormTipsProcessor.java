/*
 * Before a save or delete on a timeline form, runs the timeline handler on a copy of the form data
 * to preview how existing ranges for the same logic key would change. A handler error cancels the
 * operation and shows the first message. A result with no data change lets the operation proceed.
 * Otherwise the operation is always cancelled here, and either the result is handed to the
 * operation's parameters or an OK/Cancel confirm is shown whose callback goes to the owning
 * plugin. getConfirmTips reads dateDisplayNameMap, which is filled just before it is called.
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.ITimelineHandler;
import kd.hr.hbp.business.service.timeline.TimelineHandlerFactory;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;
import kd.hr.hbp.formplugin.web.timeline.util.TimeLinePluginUtil;

/**
 * @Description: 表单提示语处理器
 */
public class TimelineFormTipsProcessor extends TimelineFormCommonProcessor implements TimelineConstants {

    /**
     * Display names of the start and end date fields, keyed by "startdate" and "enddate". The map
     * is assigned only after a data change has been detected.
     */
    private Map<String, String> dateDisplayNameMap;

    public TimelineFormTipsProcessor(TimelineTplFormEdit plugin) {
        super(plugin);
    }

    /**
     * 操作时显示提示框
     *
     * @param operate 操作
     * @param args    参数
     */
    public void showConfirmForOp(String operate, BeforeDoOperationEventArgs args) {
        String entityNumber = getModel().getDataEntityType().getName();
        TimelineEntityConf entityConfig = getEntityConfig();
        // When either check returns true, nothing further is done here.
        if (TimeLinePluginUtil.hasNoEntityConfig(entityConfig, args, getView())
                || TimeLinePluginUtil.logicKeyValIsNull(entityConfig, args, getView())) {
            return;
        }
        ITimelineHandler timeLineHandler = TimelineHandlerFactory.getTimelineHandler(entityNumber, entityConfig);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // The handler receives a copy built from an empty object, not the form's own data entity.
        DynamicObject copyDy = helper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(getModel().getDataEntity(), copyDy);

        TimelineHandlerResult result = null;
        if (HRStringUtils.equals(operate, "save")) {
            if (getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                // The id is set on the copy so that modify can match the stored row being revised.
                copyDy.set("id", getModel().getDataEntity().getLong("id"));

                result = timeLineHandler.modify(copyDy,
                        TimeLineServiceUtil.getTimeLineDataList(getModel().getDataEntity(), entityConfig.getLogicKey()),
                        true);
            } else {
                result = timeLineHandler.add(copyDy,
                        TimeLineServiceUtil.getTimeLineDataList(getModel().getDataEntity(), entityConfig.getLogicKey()),
                        true);
            }
        } else if (HRStringUtils.equals(operate, "delete")) {
            // Delete identifies the row by the id carried on the copy.
            result = timeLineHandler.delete(copyDy.getLong("id"),
                    TimeLineServiceUtil.getTimeLineDataList(getModel().getDataEntity(), entityConfig.getLogicKey()),
                    true);
        }
        // Operations other than save or delete produce no result and continue unchanged.
        if (result == null) {
            return;
        }
        if (result.hasError()) {
            // Only the first error message is shown, and the operation is cancelled.
            getView().showTipNotification(result.getErrorMsgList().get(0));
            args.setCancel(true);
            return;
        }
        // When no other range is affected, the operation proceeds without a prompt.
        if (!result.hasDataChanged()) {
            return;
        }
        IDataEntityType dataEntityType = getModel().getDataEntityType();
        dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(dataEntityType);
        // The page-cache flag "useCustomOpConfirm" chooses between passing the result on and
        // prompting here.
        String useCustomOpConfirm = getView().getPageCache().get("useCustomOpConfirm");
        if (HRStringUtils.equals(useCustomOpConfirm, "true")) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            // Attaches the preview result under "timeLineOpResult" instead of prompting.
            op.getParameter().put("timeLineOpResult", result);
        } else {
            getView().showConfirm(getConfirmTips(operate), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("confirmCallBackSave", plugin));
        }
        // The operation is cancelled in both branches, so it has to be issued again after
        // confirmation.
        args.setCancel(true);
    }

    /**
     * 获取提示语
     *
     * @param operate 操作
     * @return 提示语
     */
    private String getConfirmTips(String operate) {
        String startDateName = dateDisplayNameMap.get("startdate");
        String endDateName = dateDisplayNameMap.get("enddate");
        if (HRStringUtils.equals(operate, "save")) {
            if (getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                // Revision text is chosen for records loaded from the database, and add text
                // otherwise, matching the choice between modify and add.
                return String.format(ResManager.loadKDString("确定是否修订数据？其日期范围与现有时间段存在交叉，完全重叠部分将删除，未完全重叠部分%1$s/%2$s将自动切割调整。", "TimelineTplFormEdit_2", "hrmp-hbp-formplugin"), startDateName, endDateName);
            }
            return String.format(ResManager.loadKDString("确定是否新增数据？其日期范围与现有时间段存在交叉，完全重叠部分将删除，未完全重叠部分%1$s/%2$s将自动切割调整。", "TimelineTplFormEdit_1", "hrmp-hbp-formplugin"), startDateName, endDateName);
        } else if (HRStringUtils.equals(operate, "delete")) {
            // The delete message passes the end date name first and the start date name second.
            return String.format(ResManager.loadKDString("确定是否删除数据？删除后，前一段数据的%1$s将根据后一段数据的%2$s自动调整。", "TimelineTplFormEdit_3", "hrmp-hbp-formplugin"), endDateName, startDateName);
        }
        // Any other operation gets an empty message.
        return "";
    }

}

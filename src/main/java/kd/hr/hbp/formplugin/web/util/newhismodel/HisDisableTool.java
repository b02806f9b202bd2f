/*
 * Runs the disable flow for history-model records on both a single bill form and a list. Before
 * the operation it decides whether to cancel it and open a modal for picking a disable date. After
 * the operation it works out which records still need confirmation and shows a notification, a
 * confirmation page or a result page. The page cache links these steps: a date picked in the modal
 * is read from "hisSetDisableDate" on the retried operation, moved to "hisDisableDate" and the
 * operation option, and then read by the after-operation handlers. Modal close callbacks
 * "setDisableDate" and "ConfirmDisable" are sent to the plugin passed in.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.newhismodel.HisDisableOperateConstants;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 新历史模型反生效
 */
public class HisDisableTool implements HisLineTimeTplConstants, HisFieldNameConstants, HisDisableOperateConstants {

    private static final Log LOGGER = LogFactory.getLog(HisDisableTool.class);

    /**
     * 点击禁用按钮时，根据实体配置决定是否弹出设置禁用日期界面
     *
     * @param args
     * @param formId
     * @param view
     * @param plugin
     */
    public static void showSetDisableDatePage(BeforeDoOperationEventArgs args, String formId, IFormView view, IFormPlugin plugin) {
        // The cast is needed so the operation option can carry the "isshowmessage" and
        // "hisDisableDate" variables.
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 二次开发支持配置的配置项
        Map<String, String> hisEntityEventMap = (Map<String, String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSHismodelService", "getHisEntityEventBo", new Object[]{formId});
        String setDisableDate = hisEntityEventMap.get("setdisabledate");
        // The date dialog is used only when the setting is exactly the string "true". A missing
        // key or any other value skips it and just sets "isshowmessage" to "false" on the
        // operation.
        if (HRStringUtils.equals(setDisableDate, "true")) {
            setDisablePage(args, view, plugin);
        } else { // false
            op.getOption().setVariableValue("isshowmessage", "false");
        }
    }

    /**
     * 禁用执行之前弹出的时间设置
     *
     * @param args
     * @param view
     * @param plugin
     */
    private static void setDisablePage(BeforeDoOperationEventArgs args, IFormView view, IFormPlugin plugin) {
        AbstractOperate op = (AbstractOperate) args.getSource();

        boolean showTips = false;
        // No list selection means the call came from a bill form, so the current model values
        // decide the case.
        if (args.getListSelectedData().isEmpty()) { // 单据视图进
            String status = (String) view.getModel().getValue("status");
            String enable = (String) view.getModel().getValue("enable");
            // 如果tpl不需要提交，生效的数据（生效流程结束，或者草稿直接保存）状态都是C，需要判断enable是否未开启
            boolean notOpen = !HRStringUtils.equals(status, "C") || HRStringUtils.equals(enable, "10");
            if (notOpen) {
                op.getOption().setVariableValue("isshowmessage", "false");
                return;
            }
        } else { // 列表视图进
            BillList billList = view.getControl("billlistap");
            String entityNumber = billList.getListModel().getDataEntityType().getName();
            // Whether the entity needs audit decides which of the two row rules below is used.
            boolean needAudit = HRBaseDataConfigUtil.getAudit(entityNumber);
            Set<Object> pks = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // Enable values are read fresh for every selected primary key, because the list row
            // only exposes the bill status.
            Map<Object, String> enableMap = HisLineTimeDao.getInstance().queryEnables(entityNumber, pks);

            // With audit, the dialog is skipped when no row has status "C" together with an enable
            // value other than "10". Without audit, it is skipped only when every row has enable
            // "10". For example, two audited rows, one with status "A" and one with "C" but enable
            // "10", give notOpen = true.
            boolean notOpen = needAudit
                    ? args.getListSelectedData().stream().noneMatch(row -> "C".equals(row.getBillStatus()) &&
                    !"10".equals(enableMap.get(row.getPrimaryKeyValue())))
                    : args.getListSelectedData().stream()
                    .allMatch(row -> "10".equals(enableMap.get(row.getPrimaryKeyValue())));
            if (notOpen) {
                op.getOption().setVariableValue("isshowmessage", "false");
                return;
            }
            // 存在单据状态非C 或者是 启用状态未开启的数据
            showTips = needAudit
                    ? args.getListSelectedData().stream().anyMatch(row -> !"C".equals(row.getBillStatus())
                    || "10".equals(enableMap.get(row.getPrimaryKeyValue())))
                    : args.getListSelectedData().stream().anyMatch(row -> "10".equals(enableMap.get(row.getPrimaryKeyValue())));
        }

        // 判断缓存里是否有这个属性
        String disableDateStr = view.getPageCache().get("hisSetDisableDate");
        // On the first click nothing is cached, so the operation is cancelled and the modal is
        // opened. Once a date has been cached, the retried operation takes the else branch and
        // goes ahead.
        if (HRStringUtils.isEmpty(disableDateStr)) {
            args.setCancel(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hbp_hissetdisabledate");
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(style);
            formShowParameter.setCustomParam("showTips", showTips);
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "setDisableDate"));
            // 显示设置时间界面
            view.showForm(formShowParameter);
        } else {
            op.getOption().setVariableValue("isshowmessage", "false");
            op.getOption().setVariableValue("hisDisableDate", disableDateStr);
            // The date is copied to "hisDisableDate" for the after-operation handlers.
            // "hisSetDisableDate" is removed so that the next disable click opens the dialog
            // again.
            view.getPageCache().put("hisDisableDate", disableDateStr);
            view.getPageCache().remove("hisSetDisableDate");
        }
    }

    /**
     * 表单界面反生效执行完成以后
     *
     * @param args
     * @param view
     * @param plugin
     */
    public static void showDisableResultForEdit(AfterDoOperationEventArgs args, IFormView view, IFormPlugin plugin) {
        // This immutable empty set stays in place if date parsing fails below, so the flow then
        // behaves as if nothing needs confirmation.
        Set<Long> notConfirmIds = Collections.emptySet();

        String hisDisableDate = view.getPageCache().get("hisDisableDate");
        // 如果设置了禁用日期
        if (HRStringUtils.isNotEmpty(hisDisableDate)) {
            try {
                Date disableDate = HRDateTimeUtils.parseDate(hisDisableDate);
                notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(
                        new HRBaseServiceHelper(view.getEntityId()),
                        Stream.of((Long) view.getModel().getValue("id")).collect(Collectors.toList()),
                        disableDate);
            } catch (ParseException ex) {
                // A parse failure is only logged and does not stop the notification step.
                LOGGER.error(ex);
            }
        } else {
            notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(new HRBaseServiceHelper(view.getEntityId()),
                    new DynamicObject[]{view.getModel().getDataEntity()});
        }

        // 排除已成功的
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Records that already succeeded never need confirmation.
        notConfirmIds.removeIf(successPkIds::contains);

        // With nothing pending, the result is reported and the form is refreshed. When records are
        // pending, the confirmation page opens instead and no refresh happens here.
        if (notConfirmIds.isEmpty()) {
            // 如果成功弹出成功提示
            if (args.getOperationResult().isSuccess()) {
                view.showSuccessNotification(ResManager.loadKDString("禁用成功。", "HisDisableTool_1", "hrmp-hbp-formplugin", new Object[0]));
            } else { // 如果失败，弹出错误提示
                if (!args.getOperationResult().getAllErrorOrValidateInfo().isEmpty()) {
                    // Only the first error is shown. FatalError becomes an error notification and
                    // every other level becomes a tip.
                    ValidationErrorInfo info = (ValidationErrorInfo) args.getOperationResult().getAllErrorOrValidateInfo().get(0);
                    String errorLevel = info.getErrorLevel();
                    if (HRStringUtils.equals(errorLevel, ErrorLevel.FatalError.name())) { // 类型是错误
                        view.showErrorNotification(info.getMessage());
                    } else {
                        view.showTipNotification(info.getMessage());
                    }
                } else {
                    view.showTipNotification(args.getOperationResult().getMessage());
                }
            }
            view.invokeOperation("refresh");
        } else {
            if (notConfirmIds.size() > 0) { // 如果有可失效的，需要弹出强确认
                showConfirmDisableResultPage(notConfirmIds, view, plugin);
            }
        }
    }

    /**
     * 列表界面反生效执行完成以后
     *
     * @param args
     * @param view
     * @param plugin
     * @return 仅以提示展示了单条失败信息时为false
     */
    public static boolean showDisableResultForList(AfterDoOperationEventArgs args, IFormView view, IFormPlugin plugin) {
        // The operation is only used later to read its localized name for the result pages.
        AbstractOperate op = (AbstractOperate) args.getSource();
        // The selection is read from the list view, not from the event, and duplicate keys
        // collapse in the id set.
        ListSelectedRowCollection selectRows = ((ListView) view).getSelectedRows();
        Set<Long> selectRowIds = selectRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
        // 选择数量
        int count = selectRowIds.size();
        // The count is the number of distinct selected rows that the later counts are worked out
        // from.
        int successCount = args.getOperationResult().getSuccessPkIds().size();

        Map<String, String> pkNumbers = Maps.newHashMapWithExpectedSize(16);
        List<String> errorMsgLevel = Lists.newArrayListWithCapacity(16);
        List<String> errorMsgList = Lists.newArrayListWithCapacity(16);
        List<Long> failedIds = Lists.newArrayListWithCapacity(16);
        // At most 1000 error entries are read, and entries without a primary key are dropped. For
        // each remaining entry, the text before the first ":" is stored as that key's number, so
        // "A01: locked" maps the key to "A01". The level, message and key are added to three lists
        // that stay index-aligned. Only an OperateErrorInfo at FatalError counts as "error";
        // everything else is "warn".
        args.getOperationResult().getAllErrorOrValidateInfo()
                .stream().limit(1000L).forEach(re -> {
                    if (re.getPkValue() == null) {
                        return;
                    }
                    pkNumbers.put(re.getPkValue().toString(), re.getMessage().split(":")[0]);
                    if (re instanceof OperateErrorInfo) {
                        String name = ((OperateErrorInfo) re).getLevel().name();
                        // 如果是Fatal，记为error，否则记为warn
                        if ("FatalError".equals(name)) {
                            errorMsgLevel.add("error");
                        } else {
                            errorMsgLevel.add("warn");
                        }
                    } else {
                        errorMsgLevel.add("warn");
                    }
                    errorMsgList.add(re.getMessage());
                    failedIds.add((Long) re.getPkValue());
                });

        String sysMsg = args.getOperationResult().getMessage();
        // When no per-record error exists, a non-empty overall message is kept as a single "warn"
        // so it can still be shown.
        if (errorMsgList.isEmpty() && HRStringUtils.isNotEmpty(sysMsg)) {
            errorMsgLevel.add("warn");
            errorMsgList.add(sysMsg);
        }

        String hisDisableDate = view.getPageCache().get("hisDisableDate");

        Set<Long> notConfirmIds = Collections.emptySet();
        BillList billList = view.getControl("billlistap");
        String entityNumber = billList.getListModel().getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);

        // These are the same two ways of finding pending records as on the form, but for all
        // selected ids. Ids that already failed are removed so that no record is counted both as
        // failed and as pending.
        if (HRStringUtils.isNotEmpty(hisDisableDate)) {
            try {
                Date disableDate = HRDateTimeUtils.parseDate(hisDisableDate);
                notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(hrBaseServiceHelper, selectRowIds, disableDate);
                notConfirmIds.removeAll(failedIds);
            } catch (ParseException ex) {
                LOGGER.error(ex);
            }
        } else {
            DynamicObject[] dys = HisCommonEntityRepository.queryCurrentDataForEffDate(hrBaseServiceHelper, selectRowIds);
            notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(hrBaseServiceHelper, dys);
            notConfirmIds.removeAll(failedIds);
        }
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Successful ids are also removed. Every remaining id is therefore a selected record that
        // neither failed nor succeeded.
        notConfirmIds.removeIf(successPkIds::contains);

        if (!notConfirmIds.isEmpty()) {
            // 列表id关联编码
            for (Long rowId : selectRowIds) {
                if (notConfirmIds.contains(rowId)) {
                    Optional<ListSelectedRow> selectedRow = selectRows.stream().filter(r -> Objects.equals(r.getPrimaryKeyValue(), rowId)).findAny();
                    if (selectedRow.isPresent()) {
                        String number = selectedRow.get().getNumber();
                        pkNumbers.put(rowId.toString(), number);
                    }
                }
            }

            // For example, 5 selected, 2 succeeded and 1 pending gives 2 failed.
            Integer failCount = count - successCount - notConfirmIds.size();
            // When every selected record is pending, the confirmation page opens directly.
            // Otherwise the serialized result is cached as "operationresult" and the combined
            // result page opens.
            if (notConfirmIds.size() == count) { // 全部待确认
                showConfirmDisableResultPage(notConfirmIds, view, plugin);
            } else {

                view.getPageCache().put("operationresult", DataEntitySerializer.serializerToString(args.getOperationResult(), true, true));
                showCustomDisableOpResult(view, plugin, count,
                        successCount, failCount,
                        notConfirmIds.size(), pkNumbers, notConfirmIds, op.getOperateName().getLocaleValue(), errorMsgList);
            }
        } else {
            Integer failCount = count - successCount;
            // A single message on a selection where every record failed, such as 1 selected and 0
            // succeeded, is shown as a plain notification. This is the only path that returns
            // false.
            if (errorMsgList.size() == 1 && count == failCount) {
                String level = errorMsgLevel.get(0);
                if ("error".equals(level)) {
                    view.showErrorNotification(errorMsgList.get(0));
                } else {
                    view.showTipNotification(errorMsgList.get(0));
                }
                return false;
            }
            // Any message leads to the standard result page. When there are no messages and all
            // records succeeded, a success notice is shown. With no messages and only partial
            // success, nothing is shown.
            if (errorMsgList.size() > 0) { // 存在失败
                view.getPageCache().put("operationresult", DataEntitySerializer.serializerToString(args.getOperationResult(), true, true));
                showDefaultDisableOpResult(view, count,
                        successCount, failCount, pkNumbers, op.getOperateName().getLocaleValue(), errorMsgList);
            } else if (count == successCount) {
                view.showSuccessNotification(ResManager.loadKDString("禁用成功。", "HisDisableTool_1", "hrmp-hbp-formplugin", new Object[0]));
            }
        }
        return true;
    }

    /**
     * 展示将来生效日期数据页面
     *
     * @param notConfirmIds 将来生效日期的boId集合
     * @param view
     * @param plugin
     */
    private static void showConfirmDisableResultPage(Set<Long> notConfirmIds, IFormView view, IFormPlugin plugin) {
        // The confirm page gets the pending ids, the form id to load them from and the cached
        // date, which may be null. It reports back through the "ConfirmDisable" callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_hisconfirmdisable");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String formId = null;
        // A list view supplies its bill form id and visible columns for display. A bill form
        // supplies its own entity id.
        if (view instanceof IListView) {
            ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
            // 处理列表，取出展示字段描述信息
            formId = parameter.getBillFormId();
            showParameter.setCustomParam("showListColumns", getBusinessColListMsg(view));
        } else {
            formId = view.getEntityId();
        }
        showParameter.setCustomParam("hisFormId", formId);
        showParameter.setCustomParam("notConfirmIds", notConfirmIds);
        showParameter.setCustomParam("hisDisableDate", view.getPageCache().get("hisDisableDate"));
        showParameter.setCaption(ResManager.loadKDString("待确认", "HisDisableTool_2", "hrmp-hbp-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "ConfirmDisable"));
        view.showForm(showParameter);
    }

    /**
     * 调用失败结果页面
     *
     * @param view
     * @param plugin
     * @param count           选择记录数
     * @param successCount    成功数
     * @param failCount       失败数
     * @param notConfirmCount 待确认数
     * @param pkNumbers       pk 和编码
     * @param notConfirmIds   待确认id
     * @param operateName     操作名称
     * @param errorMsgList    错误信息
     */
    private static void showCustomDisableOpResult(IFormView view, IFormPlugin plugin, int count, int successCount, int failCount, int notConfirmCount, Map<String, String> pkNumbers, Set<Long> notConfirmIds, String operateName, List<String> errorMsgList) {
        // The combined page shows failures and pending records together. Its close callback is
        // also "ConfirmDisable", so confirming from here follows the same path as the confirm
        // page.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_hisdisableresult");
        showParameter.setCustomParam("pkNumbers", pkNumbers);
        // "hasMore" is based on the number of messages and becomes true above five.
        showParameter.setCustomParam("hasMore", errorMsgList.size() > 5);
        showParameter.setCustomParam("title", String.format(ResManager.loadKDString("共%1$s条单据，禁用成功%2$s条，失败%3$s条，待确认%4$s条", "HisDisableTool_3", "hrmp-hbp-formplugin", new Object[0]), count, successCount, failCount, notConfirmCount));
        showParameter.setCustomParam("failCount", failCount);
        showParameter.setCustomParam("failtitle", String.format(ResManager.loadKDString("禁用失败（%s）", "HisDisableTool_4", "hrmp-hbp-formplugin", new Object[0]), failCount));
        showParameter.setCustomParam("confirmtitle", String.format(ResManager.loadKDString("待确认（%s）", "HisDisableTool_5", "hrmp-hbp-formplugin", new Object[0]), notConfirmCount));
        showParameter.setCustomParam("operateName", operateName);

        showParameter.setCustomParam("errorMsg", errorMsgList);
        showParameter.setCustomParam("notConfirmIds", notConfirmIds);
        // The cast assumes a list view, and this holds because only showDisableResultForList calls
        // this method.
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        showParameter.setCustomParam("hisFormId", parameter.getBillFormId());
        showParameter.setCustomParam("showListColumns", getBusinessColListMsg(view));
        showParameter.setCustomParam("hisDisableDate", view.getPageCache().get("hisDisableDate"));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "ConfirmDisable"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("操作结果", "HisDisableTool_6", "hrmp-hbp-formplugin", new Object[0]));
        view.showForm(showParameter);
    }

    /**
     * The standard result page gets no close callback, so the plugin is not told when it closes.
     * Here "hasMore" depends on failCount rather than on the number of messages.
     */
    private static void showDefaultDisableOpResult(IFormView view, int count, int successCount, int failCount, Map<String, String> pkNumbers, String opName, List<String> errorMsgList) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.setCustomParam("pkNumbers", pkNumbers);
        showParameter.setCustomParam("hasMore", failCount > 5);
        showParameter.setCustomParam("operateName", opName);
        showParameter.setCustomParam("title", String.format(ResManager.loadKDString("共%1$s条单据，禁用成功%2$s条，失败%3$s条", "HisDisableTool_7", "hrmp-hbp-formplugin", new Object[0]), count, successCount, failCount));
        showParameter.setCustomParam("errorMsg", errorMsgList);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        view.showForm(showParameter);
    }


    /**
     * 如果是列表界面进入，需要拿到列表上显示的字段的字段key和描述信息，需要在确认界面上展示
     *
     * @param view
     * @return
     */
    private static List<Map<String, String>> getBusinessColListMsg(IFormView view) {
        // 1. 获取所有显示字段
        List<Map<String, String>> colMap = Lists.newArrayListWithCapacity(16);

        ((ListView) view).getShowListColumns().stream()
                .filter(col -> HRStringUtils.equals("gridview", col.getParentViewKey()))
                .forEach(col -> {
                    // Only columns whose parent view key is "gridview" are kept. Each one becomes
                    // a key/caption map, in the list's column order.
                    Map<String, String> map = new HashMap<>(16);
                    map.put("key", col.getListFieldKey());
                    map.put("caption", col.getCaption().getLocaleValue());
                    colMap.add(map);
                });

        return colMap;
    }

    /**
     * 将UI关键的字段值从数据库获取
     *
     * @param model 所在视图的模型
     */
    public static void resetEnableField(IDataModel model) {
        // The UI's enable and status values are replaced with the stored ones, loaded by the
        // model's "boid", so they reflect the database after an operation.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getDataEntityType().getName());
        DynamicObject dy = serviceHelper.queryOriginalOne("enable,status", model.getValue("boid"));
        model.setValue("enable", dy.get("enable"));
        // Status is written only when the entity has that property, so entities without it still
        // work.
        if (model.getDataEntityType().getProperties().containsKey("status")) {
            model.setValue("status", dy.get("status"));
        }
    }
}

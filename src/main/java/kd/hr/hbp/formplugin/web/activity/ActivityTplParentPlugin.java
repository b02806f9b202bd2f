/*
 * Shared base for the activity bill plugins, holding the list of operation keys they intercept.
 * Subclasses validate the selection and call doOperation, which opens the modal reject or transfer
 * dialog or shows the workflow flowchart. A close callback is tagged "activityreject" or
 * "activityassign". When it fires, closedCallBack refreshes the view and shows a success tip, but
 * only if the dialog returned "success". After any listed operation, the view is also refreshed.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class ActivityTplParentPlugin extends HRDataBaseEdit {

    /**
     * This public static list is shared by every subclass instance. Consent and terminate are in
     * it, but doOperation handles them only through its default branch, which does nothing.
     */
    public static List operation =
        Lists.newArrayList("consent", "reject", "terminate", "transfer", "viewflowpicture");

    /**
     * 处理单据的驳回、转交、查看流程图操作。
     */
    protected void doOperation(BeforeDoOperationEventArgs args, final String operateKey, final Long activityinsid,
        DynamicObject activityInsItem, final IFormView view, DynamicObject billDy) {
        switch (operateKey) {
            case "reject":
                // Reject needs an instance in processing status, per checkProcessingStatus;
                // otherwise the operation is cancelled with a tip.
                if (!ActivityServiceHelper.checkProcessingStatus(activityInsItem)) {
                    view.showTipNotification(ResManager.loadKDString("只有运行中的任务允许驳回。", "ActivityBillTplPlugin_0",
                        "hrmp-hbp-formplugin"));
                    args.setCancel(true);
                    return;
                } else {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("hbp_activityreject");
                    // These three custom parameters are what ActivityRejectPlugin and the assign
                    // dialog read back to locate the instance and the bill.
                    showParameter.setCustomParam("activityinsid", activityinsid);

                    showParameter.setCustomParam("billId", billDy.getPkValue());
                    showParameter.setCustomParam("billNumber", billDy.getDataEntityType().getName());
                    // The action id "activityreject" is what closedCallBack matches on to route
                    // the dialog's return value.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "activityreject"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    view.showForm(showParameter);
                }
                break;

            case "transfer":
                // Transfer is broader than reject: checkProcessingOrAssignStatus also accepts
                // instances awaiting assignment.
                if (!ActivityServiceHelper.checkProcessingOrAssignStatus(activityInsItem)) {
                    view.showTipNotification(ResManager.loadKDString("只有待分配或运行中的任务允许转交。",
                        "ActivityBillTplPlugin_3", "hrmp-hbp-formplugin"));
                    args.setCancel(true);
                    return;
                } else {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("hbp_activityassign");
                    showParameter.setCustomParam("activityinsid", activityinsid);
                    showParameter.setCustomParam("billId", billDy.getPkValue());
                    showParameter.setCustomParam("billNumber", billDy.getDataEntityType().getName());
                    showParameter.setCloseCallBack(new CloseCallBack(this, "activityassign"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    view.showForm(showParameter);
                }
                break;
            case "viewflowpicture":
                // The flowchart is keyed by the bill's bizbillid, not its own primary key, so
                // activityInsItem may be null on this path.
                Object bizbillid = billDy.get("bizbillid");
                if (bizbillid == null) {
                    view.showTipNotification(
                        ResManager.loadKDString("主单据ID为空。", "ActivityBillTplPlugin_7", "hrmp-hbp-formplugin"));
                    args.setCancel(true);
                    return;
                }
                WorkflowServiceHelper.viewFlowchart(view.getPageId(), bizbillid);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Every listed key triggers a refresh, including consent and terminate, which never reach
        // doOperation.
        if (operation.contains(afterDoOperationEventArgs.getOperateKey())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Reject and assign dialogs share the same handling; any other action id is ignored here.
        if ("activityreject".equals(actionId)) {
            this.showSuccessTip(closedCallBackEvent);
        } else if ("activityassign".equals(actionId)) {
            this.showSuccessTip(closedCallBackEvent);
        }
    }

    private void showSuccessTip(ClosedCallBackEvent closedCallBackEvent) {
        // Any return value other than the string "success" is ignored, including "false", null and
        // non-strings.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof String) {
            String successFlag = (String)returnData;
            if ("success".equals(successFlag)) {
                // The changed flag is cleared before the refresh, so the reload does not see the
                // form as modified.
                this.getModel().setDataChanged(false);
                this.getView().invokeOperation("refresh");
                this.getView()
                    .showSuccessNotification(
                        ResManager.loadKDString("操作成功", "ActivityBillTplPlugin_6", "hrmp-hbp-formplugin"));
            }
        }

    }
}

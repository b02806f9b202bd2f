/*
 * Drives the activity buttons on a single bill's edit page, and routes reject, transfer and
 * flowchart operations to the parent dispatcher. Before binding, it looks up the bill's activity
 * instance to decide whether the consent, reject, terminate and transfer buttons are visible. When
 * the page is opened with showway "hstc", it also hides the title panel and may lock the
 * attachment panel. Before an operation, it rejects unsaved bills and lets consent and terminate
 * through directly. For the other keys it reloads the bill, resolves the instance and calls
 * doOperation.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ActivityBillTplPlugin extends ActivityTplParentPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("consent", "reject", "terminate", "transfer", "viewflowpicture");
    }

    //在编辑页中同意、驳回、终止、转交按钮的显示与否
    @Override
    public void beforeBindData(EventObject eventObject) {
        // A null or 0 primary key means the bill is not saved yet, so button visibility is left at
        // the form's defaults.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue == null || pkValue == 0) {
            return;
        }
        String name = this.getModel().getDataEntityType().getName();
        // 获取业务id
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
        DynamicObject billDy = serviceHelper.loadSingle(pkValue);
        // The activity instance id is read from the bill as stored, not from the in-memory model.
        long activityInsId = billDy.getLong("activityins.id");
        DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
        // The four buttons are shown only when taskstatus is "20" or "10"; any other status, or a
        // missing instance, hides them.
        if (activityInsItem == null) {
            this.getView().setVisible(false, "consent", "reject", "terminate", "transfer");
        } else {
            Object status = activityInsItem.get("taskstatus");
            if ("20".equals(status)
                || "10".equals(status)) {
                this.getView()
                    .setVisible(true, "consent", "reject", "terminate", "transfer");
            } else {
                this.getView()
                    .setVisible(false, "consent", "reject", "terminate", "transfer");
            }
        }
        // -------------------------------------------审批场景隐藏按钮---------------------------------------------
        boolean showWay = "hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"));
        //申请单页面在审批时隐藏标题栏
        if (showWay) {
            this.getView().setVisible(false, "titlepanelflex");
            // The instance may be null here; status then becomes null, which fails both
            // comparisons and so disables attachments.
            Object status = activityInsItem == null ? null : activityInsItem.get("taskstatus");
            if (!"20".equals(status)
                && !"10".equals(status)) {
                this.getView().setEnable(Boolean.FALSE, "attachmentpanel");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (!operation.contains(operateKey)) {
            return;
        }
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // 判断是否存在
        if (pkValue == null || pkValue == 0) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在", "ActivityBillTplPlugin_4", "hrmp-hbp-formplugin"));
            return;
        }
        // Consent and terminate are not checked further here and continue to their own operation
        // handling.
        if ("consent".equals(operateKey) || "terminate".equals(operateKey)) {
            return;
        }
        String name = this.getModel().getDataEntityType().getName();

        // 获取业务id
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
        DynamicObject billDy = serviceHelper.loadSingle(pkValue);
        long activityInsId = billDy.getLong("activityins.id");
        DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
        // A missing instance blocks reject and transfer, but viewflowpicture continues with a null
        // instance because it reads only bizbillid.
        if (activityInsItem == null && !"viewflowpicture".equals(operateKey)) {
            args.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("活动任务实例不存在。", "ActivityBillTplPlugin_5", "hrmp-hbp-formplugin"));
            return;
        }

        super.doOperation(args, operateKey, activityInsId, activityInsItem, this.getView(), billDy);
    }

}

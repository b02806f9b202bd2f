/*
 * Guards the list view's activity operations before they run, then hands single-row ones to the
 * shared parent dispatcher. The consent and terminate operations pass through with any number of
 * rows. The reject, transfer and viewflowpicture operations need exactly one selected row. For
 * that row, the bill is loaded by the list's bill form id, and its linked activity instance is
 * resolved before ActivityTplParentPlugin.doOperation opens a dialog or the flowchart.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ActivityBillTplListPlugin extends ActivityTplParentPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Unlike the edit-form plugin, the list does not register viewflowpicture as a click
        // listener; it is still handled below when it arrives as an operation.
        this.addClickListeners("consent", "reject", "terminate", "transfer");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only keys in the parent's shared operation list are handled; every other operation
        // proceeds untouched.
        if (!operation.contains(operateKey)) {
            return;
        }

        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (CollectionUtils.isEmpty(listSelectedData)) {
            // 没有选择数据
            return;
        }
        // Consent and terminate skip every check here and run for all selected rows, so only the
        // other three keys reach doOperation.
        if (!"consent".equals(operateKey)
            && !"terminate".equals(operateKey)) {
            // 验证只选择一条数据
            List<Object> pkValues = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Rows are counted by primary key, so selecting two rows cancels with a tip, and only
            // row 0 is ever used.
            if (pkValues.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ActivityBillTplListPlugin_0", "hrmp-hbp-formplugin"));
                args.setCancel(true);
                return;
            }

            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            DynamicObject billDy = new HRBaseServiceHelper(((IListView) this.getView()).getBillFormId())
                .loadSingle(listSelectedRow.getPrimaryKeyValue());
            long activityInsId = billDy.getLong("activityins.id");
            DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
            // The flowchart needs only the bill's bizbillid, so a missing activity instance
            // cancels every key except viewflowpicture.
            if (activityInsItem == null && !"viewflowpicture".equals(operateKey)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("活动任务实例不存在。", "ActivityBillTplPlugin_5", "hrmp-hbp-formplugin"));
                return;
            }

            super.doOperation(args, operateKey, activityInsId, activityInsItem, this.getView(), billDy);
        }
    }

}

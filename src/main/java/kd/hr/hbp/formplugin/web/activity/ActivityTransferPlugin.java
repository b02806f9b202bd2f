/*
 * Backs the modal transfer dialog that ActivityTplParentPlugin opens as "hbp_activityassign",
 * using the billId and billNumber custom parameters. On confirm, it requires a handler and a
 * description. It serialises them as JSON keyed by bill id and runs "transferop" on the re-queried
 * bill. It returns "success" or "false" to the parent's close callback.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 活动任务管理-转交
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityTransferPlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confirm");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // The handler is a referenced data object; only its id is sent on. The description is
            // multilingual, and only the value for the current locale is sent.
            DynamicObject handler = (DynamicObject) getModelVal("handlers");
            OrmLocaleValue description = (OrmLocaleValue) getModelVal("description");

            // Missing either field cancels confirm with a tip and keeps the dialog open.
            if (handler == null || description == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写数据。", "ActivityTransferPlugin_0", "hrmp-hbp-formplugin"));
                args.setCancel(true);
                return;
            }
            Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
            String billNumber = (String) this.getView().getFormShowParameter().getCustomParam("billNumber");

            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(billNumber);
            DynamicObject dynamicObject = baseServiceHelper.queryOne(billId);

            // For example, billId 1001, handler id 55 and description "x" become
            // {"1001":{"handlers":55,"description":"x"}}, stored as the "transferParams" variable.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("handlers", handler.getLong("id"));
            map.put("description", description.getLocaleValue());
            Map<String, Object> mapParent = Maps.newHashMapWithExpectedSize(16);
            mapParent.put(String.valueOf(billId), map);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("transferParams", SerializationUtils.toJsonString(mapParent));

            // The transfer runs as the bill's "transferop" operation on the single bill that was
            // re-queried.
            OperationResult operationResult = OperationServiceHelper.executeOperate("transferop",
                    billNumber, new DynamicObject[]{dynamicObject}, operateOption);
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent("success");
            } else {
                // Errors are shown before returning "false", which the parent's close callback
                // ignores, so no refresh or success tip follows.
                ActivityServiceHelper.showErrorMessage(operationResult, this.getView(), args);
                this.getView().returnDataToParent("false");
            }
        }

    }

}

/*
 * Backs the modal reject dialog opened by ActivityTplParentPlugin, using the activityinsid, billId
 * and billNumber custom parameters that the parent sets. On bind, it fills the "rejectto" combo
 * with the nodes the workflow allows rejecting to from the instance's current task. When
 * "rejectto" changes, it shows the rejectbacktonode checkbox only if the current node allows
 * reject-and-go-back and the chosen node directly follows a start event. On confirm, it packs the
 * inputs into JSON, runs "rejectop" on the bill, and returns "success" or "false" to the parent.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 活动任务管理-驳回
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityRejectPlugin extends HRDataBaseEdit {

    /**
     * A shared instance is kept because getNodeProp is called on an instance, while the other
     * workflow calls here are static.
     */
    private static WorkflowServiceHelper workflowServiceHelper = new WorkflowServiceHelper();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confirm");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认隐藏是否驳回到下一节点控件
        this.getView().setVisible(Boolean.FALSE, "rejectbacktonode");
        // The activityinsid parameter must be present, because it is dereferenced with toString
        // before parsing.
        Long activityinsid = Long
            .valueOf(this.getView().getFormShowParameter().getCustomParam("activityinsid").toString());
        DynamicObject activityInsById = ActivityServiceHelper.getActivityInsById(null, activityinsid);
        if (activityInsById == null) {
            return;
        }
        // Candidate targets come from the instance's current workflow task, wfcurtaskid, for the
        // "Reject" action.
        List<WFRejectNodesModel> rejectNodes = WorkflowServiceHelper
            .getRejectNodes(activityInsById.getLong("wfcurtaskid"), "Reject");
        ComboEdit comboEdit = this.getView().getControl("rejectto");
        ArrayList<ComboItem> comboItems = Lists.newArrayListWithCapacity(16);
        for (WFRejectNodesModel rejectNode : rejectNodes) {
            ComboItem comboItem = new ComboItem();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(rejectNode.getName());
            comboItem.setCaption(localeString);
            // The combo value is the node's item id; propertyChanged compares this value to
            // workflow node ids.
            comboItem.setValue(rejectNode.getItemId());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            String rejectto = (String)getModelVal("rejectto");
            String reason = (String)getModelVal("reason");
            // 取出是否驳回到下一节点的值
            boolean rejectbacktonode = (boolean)getModelVal("rejectbacktonode");

            // Both a target node and a reason are required; otherwise confirm is cancelled and the
            // dialog stays open.
            if (HRStringUtils.isEmpty(rejectto) || HRStringUtils.isEmpty(reason)) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请按要求填写数据。", "ActivityTransferPlugin_0", "hrmp-hbp-formplugin"));
                args.setCancel(true);
                return;
            }
            Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
            String billNumber = (String)this.getView().getFormShowParameter().getCustomParam("billNumber");

            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(billNumber);
            // The bill is re-read by the id and entity name that the parent passed in, rather than
            // taken from this dialog's model.
            DynamicObject dynamicObject = baseServiceHelper.queryOne(billId);

            // The parameters are keyed by bill id as a string. For example, billId 1001 gives
            // {"1001":{"rejectto":…,"reason":…,"rejectbacktonode":false}}, stored as the
            // "rejectParams" operation variable.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("rejectto", rejectto);
            map.put("reason", reason);
            map.put("rejectbacktonode", rejectbacktonode);
            Map<String, Object> mapParent = Maps.newHashMapWithExpectedSize(16);
            mapParent.put(String.valueOf(billId), map);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("rejectParams", SerializationUtils.toJsonString(mapParent));

            // The reject itself runs as the bill's "rejectop" operation, on just this one bill.
            OperationResult operationResult =
                OperationServiceHelper.executeOperate("rejectop", billNumber, new DynamicObject[] {dynamicObject}, operateOption);
            if (operationResult.isSuccess()) {
                // The parent's closedCallBack shows its success tip and refreshes only on
                // "success"; "false" is returned after the errors have been shown.
                this.getView().returnDataToParent("success");
            }else {
                ActivityServiceHelper.showErrorMessage(operationResult, this.getView(), args);
                this.getView().returnDataToParent("false");
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 选择驳回节点后，若当前节点允许驳回和退回，且所选节点为开始节点后的首个节点，则显示是否驳回到下一节点控件，否则隐藏

        String propName = "allowRejectAndGoBack";

        // Only a change to rejectto re-evaluates whether the rejectbacktonode checkbox should be
        // visible.
        String fieldKey = args.getProperty().getName();
        if (HRStringUtils.equals("rejectto", fieldKey)) {
            Long activityinsid = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("activityinsid")
                .toString());
            DynamicObject activityInsById = ActivityServiceHelper.getActivityInsById(null, activityinsid);
            // The node property is cast straight to boolean, so the current node must define
            // allowRejectAndGoBack. When it is false, the checkbox visibility is left unchanged.
            boolean isAllowRejectAndGoBack = (boolean)workflowServiceHelper
                .getNodeProp(activityInsById.getLong("wfprocessinsid"), activityInsById.getString("wfnode"), propName);
            if (!isAllowRejectAndGoBack) {
                return;
            }
            List<WFFlowElement> flowElements =
                WorkflowServiceHelper.getProcElementsByProcDefId(activityInsById.getLong("wfprocessdefinitionid"));
            if (flowElements == null) {
                return;
            }
            Object rejectto = getModelVal("rejectto");
            if (rejectto == null) {
                return;
            }
            // Only elements of type StartSignalEvent are examined. If any of their next nodes has
            // an id equal to the chosen target, the checkbox is shown and the method returns.
            for (WFFlowElement wfFlowElement : flowElements) {
                if ("StartSignalEvent".equals(wfFlowElement.getType())) {
                    List<WFFlowNode> nextNodes = wfFlowElement.getNextNodes();
                    if (nextNodes == null) {
                        return;
                    }
                    for (WFFlowNode nextNode : nextNodes) {
                        String nextId = nextNode.getId();
                        // An empty next-node id ends the whole check, leaving the checkbox
                        // visibility as it was.
                        if (HRStringUtils.isEmpty(nextId)) {
                            return;
                        }
                        if (nextId.equals(rejectto)) {
                            // 允许驳回到下一节点
                            this.getView().setVisible(Boolean.TRUE, "rejectbacktonode");
                            return;
                        }
                    }
                }
            }
            // 不允许驳回到下一节点
            this.getView().setVisible(Boolean.FALSE, "rejectbacktonode");
            this.getModel().setValue("rejectbacktonode", false);
        }
    }
}

/*
 * Does the host's part, once: sets up an activity bill, its activity instance and workflow, opens
 * the bill with the real ActivityBillTplPlugin, clicks reject, fills in and confirms the reject
 * dialog with the real ActivityRejectPlugin, and closes it. The views print what they are asked.
 */
package example;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.formplugin.web.activity.ActivityBillTplPlugin;
import kd.hr.hbp.formplugin.web.activity.ActivityRejectPlugin;

public class ActivityRejectExample {

    public static void main(String[] args) {
        // 1. the user, the bill's entity type as the designer declares it, the stored rows, the workflow
        RequestContext.get().setCurrUserId(1L);
        EntityMetadataCache.register(type("hbp_leaveapply", "activityins", "bizbillid"));
        DynamicObject activityIns = BusinessDataServiceHelper.newDynamicObject("hbp_activityins");
        activityIns.set("id", 501L);
        activityIns.set("taskstatus", "20");
        activityIns.set("wfcurtaskid", 301L);
        activityIns.set("wfprocessinsid", 201L);
        activityIns.set("wfnode", "B");
        activityIns.set("wfprocessdefinitionid", 101L);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hbp_leaveapply");
        bill.set("id", 1001L);
        bill.set("activityins", activityIns);
        bill.set("bizbillid", 9001L);
        BusinessDataServiceHelper.save(new DynamicObject[]{activityIns, bill});
        WFFlowElement start = new WFFlowElement("start", "开始", "StartSignalEvent");
        start.setNextNodes(List.of(new WFFlowNode("A")));
        WFFlowElement nodeA = new WFFlowElement("A", "部门审批", "UserTask");
        nodeA.setNextNodes(List.of(new WFFlowNode("B")));
        WFFlowElement nodeB = new WFFlowElement("B", "人事审批", "UserTask");
        nodeB.getProperties().put("allowRejectAndGoBack", true);
        WorkflowServiceHelper.addProcessDefinition(101L, List.of(start, nodeA, nodeB));
        WorkflowServiceHelper.addProcessInstance(201L, 101L);
        WorkflowServiceHelper.addTask(301L, 101L, "B");

        // 2. the bill's edit view with the real plugin, bound
        FormShowParameter billParameter = new FormShowParameter();
        billParameter.setFormId("hbp_leaveapply");
        FormView billView = new FormView(billParameter,
            new BillModel(BusinessDataServiceHelper.loadSingle(1001L, "hbp_leaveapply")));
        billView.addPlugin(new ActivityBillTplPlugin());
        billView.open();

        // 3. reject is clicked: the plugin asks for the reject dialog
        billView.invokeOperation("reject");
        FormShowParameter dialogParameter = (FormShowParameter) billView.getRequests("showForm").get(0);

        // 4. the dialog opens with the parameters it was given; a target and a reason; confirm
        FormView dialog = new FormView(dialogParameter,
            new BillModel(BusinessDataServiceHelper.newDynamicObject("hbp_activityreject")));
        dialog.addPlugin(new ActivityRejectPlugin());
        dialog.open();
        dialog.getModel().setValue("rejectto", "A");
        dialog.getModel().setValue("reason", "材料不全，请补充");
        dialog.invokeOperation("confirm");

        // 5. the dialog closes: the bill's plugin shows its tip and refreshes
        dialog.close();
    }

    private static DynamicObjectType type(String name, String... fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String field : fields) {
            type.addProperty(new DynamicProperty(field, field));
        }
        return type;
    }
}

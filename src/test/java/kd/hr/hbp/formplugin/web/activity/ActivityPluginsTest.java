package kd.hr.hbp.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;

class ActivityPluginsTest {

    static final String BILL = "hbp_testapplybill";

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.clear();
        EntityMetadataCache.clear();
        OperationServiceHelper.clear();
        WorkflowServiceHelper.clear();
        EntityMetadataCache.register(type("hbp_activityins", "taskstatus", "wfcurtaskid", "wfprocessinsid", "wfnode",
            "wfprocessdefinitionid"));
        EntityMetadataCache.register(type(BILL, "activityins", "bizbillid"));
        EntityMetadataCache.register(type("hbp_activityreject", "rejectto", "reason")
            .addProperty(new BooleanProp("rejectbacktonode", "驳回后回到本节点")));
        // start -> A -> B; the task waits at B, which allows reject-and-go-back
        WFFlowElement start = new WFFlowElement("start", "开始", "StartSignalEvent");
        start.setNextNodes(List.of(new WFFlowNode("A")));
        WFFlowElement nodeA = new WFFlowElement("A", "部门审批", "UserTask");
        nodeA.setNextNodes(List.of(new WFFlowNode("B")));
        WFFlowElement nodeB = new WFFlowElement("B", "人事审批", "UserTask");
        nodeB.getProperties().put("allowRejectAndGoBack", true);
        WorkflowServiceHelper.addProcessDefinition(100L, List.of(start, nodeA, nodeB));
        WorkflowServiceHelper.addProcessInstance(200L, 100L);
        WorkflowServiceHelper.addTask(300L, 100L, "B");
    }

    static DynamicObjectType type(String name, String... fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String field : fields) {
            type.addProperty(new DynamicProperty(field, field));
        }
        return type;
    }

    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        BusinessDataServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** An activity instance at task 300 and a bill linked to it. */
    static DynamicObject saveBill(long id, String taskStatus) {
        DynamicObject ins = save("hbp_activityins", "id", id + 1000, "taskstatus", taskStatus, "wfcurtaskid", 300L,
            "wfprocessinsid", 200L, "wfnode", "B", "wfprocessdefinitionid", 100L);
        return save(BILL, "id", id, "activityins", ins, "bizbillid", "biz" + id);
    }

    static FormView rejectDialog(long billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_activityreject");
        parameter.setCustomParam("activityinsid", billId + 1000);
        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("billNumber", BILL);
        return open(parameter, new ActivityRejectPlugin());
    }

    static FormView open(FormShowParameter parameter, kd.bos.form.plugin.IFormPlugin plugin) {
        FormView view = new FormView(parameter,
            new BillModel(BusinessDataServiceHelper.newDynamicObject(parameter.getFormId())));
        view.addPlugin(plugin);
        view.addControl(new ComboEdit("rejectto"));
        view.open();
        return view;
    }

    @Test
    void rejectDialogOffersTheEarlierNodesAndRunsRejectop() {
        saveBill(1L, "20");
        FormView dialog = rejectDialog(1L);

        assertEquals("[A=部门审批]", ((ComboEdit) dialog.getControl("rejectto")).getComboItems().toString());
        assertEquals(Boolean.FALSE, dialog.isVisible("rejectbacktonode"));
        dialog.getModel().setValue("rejectto", "A");
        assertEquals(Boolean.TRUE, dialog.isVisible("rejectbacktonode"));
        dialog.getModel().setValue("reason", "材料不全");
        dialog.invokeOperation("confirm");

        OperationServiceHelper.Call call = OperationServiceHelper.getLastCall();
        assertEquals("rejectop", call.opKey());
        assertEquals(List.of(1L), call.pks());
        assertEquals("{\"1\":{\"rejectto\":\"A\",\"reason\":\"材料不全\",\"rejectbacktonode\":false}}",
            call.variables().get("rejectParams"));
        assertEquals("success", dialog.getReturnData());
    }

    @Test
    void confirmWithoutReasonOrWithAFailingBillStopsOrReturnsFalse() {
        saveBill(1L, "20");
        FormView dialog = rejectDialog(1L);
        dialog.getModel().setValue("rejectto", "A");
        dialog.invokeOperation("confirm");
        assertEquals(List.of("请按要求填写数据。"), dialog.getRequests("showTipNotification"));
        assertEquals(List.of("confirm"), dialog.getRequests("operationCancelled"));
        assertTrue(OperationServiceHelper.getLastCall() == null);

        // a bill id that is not stored: rejectop fails, its error is shown and "false" returned
        dialog.getFormShowParameter().setCustomParam("billId", 9L);
        dialog.getModel().setValue("reason", "x");
        dialog.invokeOperation("confirm");
        assertEquals("false", dialog.getReturnData());
        assertEquals("数据不存在: null", dialog.getRequests("showTipNotification").get(1));
    }
}

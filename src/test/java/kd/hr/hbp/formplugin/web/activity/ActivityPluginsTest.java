/*
 * Tests of the activity plugins: the reject and transfer dialogs, the bill list plugin and the
 * bill edit plugin. They run against in-memory helpers and views that record each request, such as
 * tips, shown forms, invoked operations and visibility changes. setUp clears the stores and
 * registers the bill and user types, plus a process start → A → B with task 300 waiting at B.
 * saveBill links each bill to an activity instance on that task. Each test opens views with a
 * plugin, drives them, and asserts on the recorded requests and on the last operation call.
 */
package kd.hr.hbp.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.bill.BillModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;

class ActivityPluginsTest {

    static final String BILL = "hbp_testapplybill";

    @BeforeEach
    void setUp() {
        // Every store is cleared first so that saved rows, metadata, recorded calls and process
        // data never carry over from one test to the next.
        BusinessDataServiceHelper.clear();
        EntityMetadataCache.clear();
        OperationServiceHelper.clear();
        WorkflowServiceHelper.clear();
        // Only the bill's reference and text fields are declared; saveBill fills activityins with
        // the saved instance object and bizbillid with "biz" + id.
        EntityMetadataCache.register(type(BILL, "activityins", "bizbillid"));
        EntityMetadataCache.register(type("bos_user", "name"));
        // start -> A -> B; the task waits at B, which allows reject-and-go-back
        WFFlowElement start = new WFFlowElement("start", "开始", "StartSignalEvent");
        start.setNextNodes(List.of(new WFFlowNode("A")));
        WFFlowElement nodeA = new WFFlowElement("A", "部门审批", "UserTask");
        nodeA.setNextNodes(List.of(new WFFlowNode("B")));
        WFFlowElement nodeB = new WFFlowElement("B", "人事审批", "UserTask");
        nodeB.getProperties().put("allowRejectAndGoBack", true);
        // Definition 100, instance 200 and task 300 at node B are the ids saveBill writes into
        // each activity instance, which tie the instance to this flow.
        WorkflowServiceHelper.addProcessDefinition(100L, List.of(start, nodeA, nodeB));
        WorkflowServiceHelper.addProcessInstance(200L, 100L);
        WorkflowServiceHelper.addTask(300L, 100L, "B");
    }

    /**
     * Each property gets the field name as both of its constructor arguments.
     */
    static DynamicObjectType type(String name, String... fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String field : fields) {
            type.addProperty(new DynamicProperty(field, field));
        }
        return type;
    }

    /**
     * keyValues alternate name and value, so an odd count fails at keyValues[i + 1]. The saved
     * object is returned so it can serve as a reference value, as saveBill does with the instance.
     */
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
        // The instance id is the bill id + 1000, so bill 1 gets instance 1001, which is the
        // activityinsid that rejectDialog and the transfer check expect. In these tests status
        // "20" lets reject through, "10" refuses reject but allows transfer, and "30" refuses
        // transfer.
        DynamicObject ins = save("hbp_activityins", "id", id + 1000, "taskstatus", taskStatus, "wfcurtaskid", 300L,
            "wfprocessinsid", 200L, "wfnode", "B", "wfprocessdefinitionid", 100L);
        return save(BILL, "id", id, "activityins", ins, "bizbillid", "biz" + id);
    }

    /**
     * Passes the same three params the bill and list pass when they open the reject dialog: the
     * instance id (bill id + 1000), the bill id and the bill entity.
     */
    static FormView rejectDialog(long billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_activityreject");
        parameter.setCustomParam("activityinsid", billId + 1000);
        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("billNumber", BILL);
        return open(parameter, new ActivityRejectPlugin());
    }

    /**
     * The model wraps a new object of the dialog's own form id. The plugin is added before open so
     * that its open-time events run.
     */
    static FormView open(FormShowParameter parameter, kd.bos.form.plugin.IFormPlugin plugin) {
        FormView view = new FormView(parameter,
            new BillModel(BusinessDataServiceHelper.newDynamicObject(parameter.getFormId())));
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    @Test
    void rejectDialogOffersTheEarlierNodesAndRunsRejectop() {
        saveBill(1L, "20");
        FormView dialog = rejectDialog(1L);

        // Items read id=name. Of the nodes before B, only user task A is offered; the start event
        // is not.
        assertEquals("[A=部门审批]", ((ComboEdit) dialog.getControl("rejectto")).getComboItems().toString());
        // The go-back choice stays hidden until a node to reject to is chosen.
        assertEquals(Boolean.FALSE, dialog.isVisible("rejectbacktonode"));
        dialog.getModel().setValue("rejectto", "A");
        assertEquals(Boolean.TRUE, dialog.isVisible("rejectbacktonode"));
        dialog.getModel().setValue("reason", "材料不全");
        // Confirm runs rejectop on the bill's pk. rejectParams is JSON keyed by bill id, with
        // rejectbacktonode false because it was shown but never set; the dialog returns "success"
        // to its parent.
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
        // The failure tip is the second one, at index 1, because the fill-in tip from the first
        // confirm is still recorded.
        assertEquals("false", dialog.getReturnData());
        assertEquals("数据不存在: null", dialog.getRequests("showTipNotification").get(1));
    }

    /**
     * Opens the edit plugin on the given bill. In these tests showway "hstc" is what lets the
     * plugin hide the title panel; null leaves it untouched.
     */
    static FormView billView(DynamicObject bill, String showway) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BILL);
        parameter.setCustomParam("showway", showway);
        return open(parameter, new BillModel(bill), new ActivityBillTplPlugin());
    }

    /**
     * Unlike the dialog overload, this one takes the caller's model, so the view edits the stored
     * bill object itself.
     */
    static FormView open(FormShowParameter parameter, BillModel model, kd.bos.form.plugin.IFormPlugin plugin) {
        FormView view = new FormView(parameter, model);
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    /**
     * The list model holds a new bill, and the selection holds only the given pks, so the plugin
     * reads the bills by these ids.
     */
    static ListView listView(long... selectedIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(BILL);
        ListView list = new ListView(parameter, new BillModel(BusinessDataServiceHelper.newDynamicObject(BILL)));
        list.addPlugin(new ActivityBillTplListPlugin());
        for (long id : selectedIds) {
            list.getSelectedRows().add(new ListSelectedRow(id));
        }
        return list;
    }

    /**
     * Gives the form id of the latest showForm request, or null when nothing was shown.
     */
    static String shownFormId(FormView view) {
        List<Object> shown = view.getRequests("showForm");
        return shown.isEmpty() ? null : ((FormShowParameter) shown.get(shown.size() - 1)).getFormId();
    }

    @Test
    void listGuardsTheSelectionBeforeTheDialogs() {
        saveBill(1L, "20");
        saveBill(2L, "20");
        save(BILL, "id", 3L, "bizbillid", "biz3");
        ListView one = listView(1L);
        one.invokeOperation("reject");
        assertEquals("hbp_activityreject", shownFormId(one));

        ListView two = listView(1L, 2L);
        two.invokeOperation("reject");
        assertEquals(List.of("请选择一条数据。"), two.getRequests("showTipNotification"));
        assertEquals(List.of("reject"), two.getRequests("operationCancelled"));
        two.invokeOperation("consent");
        assertEquals(1, two.getRequests("showTipNotification").size());

        // Bill 3 has no activity instance, so transfer tips that it is missing. The flowchart
        // still opens, keyed as pageId + ":" + bizbillid.
        ListView noInstance = listView(3L);
        noInstance.invokeOperation("transfer");
        assertEquals(List.of("活动任务实例不存在。"), noInstance.getRequests("showTipNotification"));
        noInstance.invokeOperation("viewflowpicture");
        assertEquals(List.of(noInstance.getPageId() + ":biz3"), WorkflowServiceHelper.getShownFlowcharts());
    }

    @Test
    void editPageShowsTheButtonsByTaskStatus() {
        // A null value means the plugin never set the visibility, as opposed to setting it to TRUE
        // or FALSE.
        FormView assigning = billView(saveBill(1L, "10"), null);
        assertEquals(Boolean.TRUE, assigning.isVisible("transfer"));
        assertNull(assigning.isVisible("titlepanelflex"));

        // Status "30" with showway "hstc" hides consent and the title panel and disables
        // attachments.
        FormView ended = billView(saveBill(2L, "30"), "hstc");
        assertEquals(Boolean.FALSE, ended.isVisible("consent"));
        assertEquals(Boolean.FALSE, ended.isVisible("titlepanelflex"));
        assertEquals(Boolean.FALSE, ended.isEnabled("attachmentpanel"));

        FormView unsaved = billView(BusinessDataServiceHelper.newDynamicObject(BILL), "hstc");
        // A bill that has never been saved gets no visibility changes at all.
        assertEquals(List.of(), unsaved.getRequests("setVisible"));
    }

    @Test
    void editPageOperationsNeedASavedBillAndTheRightStatus() {
        FormView unsaved = billView(BusinessDataServiceHelper.newDynamicObject(BILL), null);
        unsaved.invokeOperation("reject");
        assertEquals(List.of("数据不存在"), unsaved.getRequests("showTipNotification"));

        FormView assigning = billView(saveBill(1L, "10"), null);
        assigning.invokeOperation("reject");
        assertEquals(List.of("只有运行中的任务允许驳回。"), assigning.getRequests("showTipNotification"));
        assigning.invokeOperation("consent");
        // Index 0 is the test's own reject. Consent under status "10" is let through and is
        // followed by a refresh.
        assertEquals(List.of("consent", "refresh"), assigning.getRequests("invokeOperation").subList(1, 3));
        assigning.invokeOperation("transfer");
        FormShowParameter assign = (FormShowParameter) assigning.getRequests("showForm").get(0);
        assertEquals("hbp_activityassign", assign.getFormId());
        // The transfer dialog gets the instance id 1001 (bill 1 + 1000) along with the bill id and
        // entity.
        assertEquals("{activityinsid=1001, billId=1, billNumber=" + BILL + "}", assign.getCustomParams().toString());

        FormView ended = billView(saveBill(2L, "30"), null);
        ended.invokeOperation("transfer");
        assertEquals(List.of("只有待分配或运行中的任务允许转交。"), ended.getRequests("showTipNotification"));
        // Clearing bizbillid and saving it makes viewflowpicture tip the empty-id message. That
        // tip is at index 1, after the transfer refusal.
        ended.getModel().getDataEntity().set("bizbillid", null);
        BusinessDataServiceHelper.save(new DynamicObject[]{ended.getModel().getDataEntity()});
        ended.invokeOperation("viewflowpicture");
        assertEquals("主单据ID为空。", ended.getRequests("showTipNotification").get(1));
    }

    @Test
    void closingTheDialogWithSuccessRefreshesTheBill() {
        FormView bill = billView(saveBill(1L, "20"), null);
        bill.invokeOperation("reject");
        FormShowParameter shown = (FormShowParameter) bill.getRequests("showForm").get(0);
        // The reject dialog's close callback goes back to the bill plugin under action
        // "activityreject".
        assertEquals("activityreject", shown.getCloseCallBack().getActionId());

        // A dialog that returns "false" on close leaves the bill without a success note.
        FormView failed = new FormView(shown, new BillModel(BusinessDataServiceHelper.newDynamicObject(BILL)));
        failed.returnDataToParent("false");
        failed.close();
        assertEquals(List.of(), bill.getRequests("showSuccessNotification"));

        FormView dialog = rejectDialog(1L);
        // Copying the shown params and callback makes this dialog behave as the one the bill
        // opened, so closing it calls the bill plugin back.
        shown.getCustomParams().forEach(dialog.getFormShowParameter()::setCustomParam);
        dialog.getFormShowParameter().setCloseCallBack(shown.getCloseCallBack());
        dialog.getModel().setValue("rejectto", "A");
        dialog.getModel().setValue("reason", "材料不全");
        dialog.invokeOperation("confirm");
        dialog.close();
        assertEquals(List.of("操作成功"), bill.getRequests("showSuccessNotification"));
        // After a "success" close the bill shows one success note, and its model is not marked
        // changed.
        assertEquals(false, ((BillModel) bill.getModel()).isDataChanged());
        assertEquals(List.of("reject", "refresh", "refresh"), bill.getRequests("invokeOperation"));
    }

    @Test
    void transferDialogNeedsHandlerAndDescriptionThenRunsTransferop() {
        saveBill(1L, "10");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_activityassign");
        parameter.setCustomParam("billId", 1L);
        parameter.setCustomParam("billNumber", BILL);
        FormView dialog = open(parameter,
            new BillModel(BusinessDataServiceHelper.newDynamicObject("hbp_activityassign")), new ActivityTransferPlugin());
        dialog.getModel().setValue("description", new OrmLocaleValue("出差，请代办"));
        // The description alone is not enough: without handlers the fill-in tip appears.
        dialog.invokeOperation("confirm");
        assertEquals(List.of("请按要求填写数据。"), dialog.getRequests("showTipNotification"));

        dialog.getModel().setValue("handlers", save("bos_user", "id", 55L, "name", "张三"));
        dialog.invokeOperation("confirm");
        OperationServiceHelper.Call call = OperationServiceHelper.getLastCall();
        assertEquals("transferop", call.opKey());
        // Handlers are passed as the user id, 55, and the description as its plain text, keyed by
        // bill id.
        assertEquals("{\"1\":{\"description\":\"出差，请代办\",\"handlers\":55}}", call.variables().get("transferParams"));
        assertEquals("success", dialog.getReturnData());
    }
}

/*
 * Tests of the timeline form plugin, the timeline handlers and the log lists on entity
 * hbp_testposition, whose logic key is mostly employee plus jobtype. setUp stores employee 1 with
 * three contiguous 2024 ranges under jobtype "1" (01-01..03-31, 04-01..06-30, 07-01..09-30) and
 * employee 2 with one range under "2". conf always writes configuration row 1, which the tests
 * rely on to switch the model type partway through. Form tests open TimelineTplFormEdit and assert
 * on recorded requests; handler tests call add, modify and delete on one logic key's rows and
 * compare the results through ranges.
 */
package kd.hr.hbp.formplugin.web.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.ITimelineHandler;
import kd.hr.hbp.business.service.timeline.TimelineHandlerFactory;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.formplugin.web.timeline.log.TimelineLogDetailList;
import kd.hr.hbp.formplugin.web.timeline.log.TimelineLogList;
import kd.hr.hbp.formplugin.web.timeline.util.TimeLinePluginUtil;

class TimelineTest {

    static final String E = "hbp_testposition";
    /**
     * The end date given when no later range exists. It is built at local midnight so it compares
     * equal to the dates the plugin sets.
     */
    static final Date MAX = d("2999-12-31");
    /**
     * The plugin of the last form opened, kept so a test can call beforeDoOperation on it
     * directly.
     */
    TimelineTplFormEdit plugin;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.clear();
        EntityMetadataCache.clear();
        PermissionServiceHelper.clear();
        OperationServiceHelper.clear();
        EntityMetadataCache.register(type("hbp_testemployee", "name"));
        // jobtype is a combo with items "1" and "2"; the log test expects the caption of "1" in
        // its logic-key text.
        EntityMetadataCache.register(type(E, "employee")
            .addProperty(new ComboProp("jobtype", "任职类型", List.of(new ValueMapItem("1", "全职"), new ValueMapItem("2", "兼职"))))
            .addProperty(new DynamicProperty("startdate", "生效日期")).addProperty(new DynamicProperty("enddate", "失效日期")));
        save("hbp_testemployee", "id", 1L, "name", "张三");
        save("hbp_testemployee", "id", 2L, "name", "李四");
        // employee 1, 全职: three contiguous ranges; employee 2 has only 兼职
        save(E, "id", 1L, "employee", emp(1L), "jobtype", "1", "startdate", d("2024-01-01"), "enddate", d("2024-03-31"));
        save(E, "id", 2L, "employee", emp(1L), "jobtype", "1", "startdate", d("2024-04-01"), "enddate", d("2024-06-30"));
        save(E, "id", 3L, "employee", emp(1L), "jobtype", "1", "startdate", d("2024-07-01"), "enddate", d("2024-09-30"));
        save(E, "id", 4L, "employee", emp(2L), "jobtype", "2", "startdate", d("2024-01-01"), "enddate", d("2024-12-31"));
    }

    static DynamicObjectType type(String name, String... fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String field : fields) {
            type.addProperty(new DynamicProperty(field, field));
        }
        return type;
    }

    static Date d(String text) {
        // Start of day in the system zone, the same form the plugin produces after truncating a
        // date; null passes through so fresh can leave a date empty.
        return text == null ? null : Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static void save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        BusinessDataServiceHelper.save(new DynamicObject[]{object});
    }

    static DynamicObject emp(Long id) {
        // A null id gives a null employee, which leaves that logic-key field empty.
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "hbp_testemployee");
    }

    /**
     * logickey is a comma-separated field list. The value " ," names no field and counts as not
     * configured in the save and log tests.
     */
    static void conf(String modelType, String logicKey) {
        save("hbp_timelineconf", "id", 1L, "entitynumber", E, "modeltype", modelType, "logickey", logicKey);
    }

    static void conf(String modelType) {
        // The logic key used by most tests: rows match when both employee and jobtype match.
        conf(modelType, "employee, jobtype");
    }

    /** An unsaved record. */
    static DynamicObject fresh(Long emp, String jobType, String start, String end) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(E);
        data.set("employee", emp(emp));
        data.set("jobtype", jobType);
        data.set("startdate", d(start));
        data.set("enddate", d(end));
        return data;
    }

    /**
     * Each call makes a new plugin and overwrites the field, so plugin always belongs to the
     * latest view.
     */
    FormView form(DynamicObject data) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(E);
        FormView view = new FormView(parameter, new BillModel(data));
        plugin = new TimelineTplFormEdit();
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    /**
     * Opens a new employee 1 / "1" record with no dates, sets the start date, and returns the end
     * date the plugin derived from it.
     */
    Object endFor(String start) {
        FormView view = form(fresh(1L, "1", null, null));
        view.getModel().setValue("startdate", d(start));
        return view.getModel().getValue("enddate");
    }

    static ITimelineHandler handler() {
        // The configuration is read again on each call, so a conf written in between takes effect.
        return TimelineHandlerFactory.getTimelineHandler(E, TimelineService.getInstance().getEntityConfig(E));
    }

    static List<DynamicObject> rows(DynamicObject data) {
        // Stored rows sharing data's logic-key values; fresh(1L, "1", null, null) yields employee
        // 1's three rows.
        return TimeLineServiceUtil.getTimeLineDataList(data, TimelineService.getInstance().getEntityConfig(E).getLogicKey());
    }

    /**
     * Each row prints as "id MM-dd..MM-dd" with the year dropped, e.g. "2 04-01..06-30"; a row not
     * yet saved shows id 0.
     */
    static String ranges(List<DynamicObject> rows) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        return rows.stream().map(row -> row.getLong("id") + " " + format.format(row.getDate("startdate")) + ".."
            + format.format(row.getDate("enddate"))).collect(Collectors.toList()).toString();
    }

    static String deleted(long id) {
        // Deletes the stored row using the rows of its own logic key and returns only the rows
        // whose dates changed.
        return ranges(handler().delete(id, rows(BusinessDataServiceHelper.loadSingle(id, E)), true).getChangeDataList());
    }

    @Test
    void newRecordGetsTodayAndMaxEndOnceEveryLogicKeyIsFilled() {
        conf("NOINTERRUPTION_NOOVERLAP");
        Date today = d(LocalDate.now().toString());
        FormView view = form(fresh(2L, "1", null, null));
        assertEquals(today, view.getModel().getValue("startdate"));
        assertEquals(MAX, view.getModel().getValue("enddate"));
        assertEquals(Boolean.FALSE, view.isEnabled("enddate"));
        assertFalse(((BillModel) view.getModel()).isDataChanged());

        // With jobtype empty nothing is filled in; setting the last logic-key field fills both
        // dates.
        FormView later = form(fresh(2L, null, null, null));
        assertNull(later.getModel().getValue("startdate"));
        later.getModel().setValue("jobtype", "1");
        assertEquals(today, later.getModel().getValue("startdate"));
        assertEquals(MAX, later.getModel().getValue("enddate"));
        assertEquals(Boolean.FALSE, later.isEnabled("enddate"));

        // stored rows for the key: nothing
        FormView stored = form(fresh(1L, "1", null, null));
        assertNull(stored.getModel().getValue("startdate"));
        assertNull(stored.isEnabled("enddate"));
    }

    @Test
    void startDateDerivesEndDateUnderNoInterruptionOnly() {
        conf("NOINTERRUPTION_NOOVERLAP");
        // The end becomes the day before the next stored start. 02-10 lies in range 1, and the
        // next start is 04-01, so the end is 03-31. 2023-12-01 is before every range, so the end
        // is 2023-12-31. 08-01 is in the last range, which has no later start, so the end is MAX.
        assertEquals(d("2024-03-31"), endFor("2024-02-10"));
        assertEquals(d("2024-03-31"), endFor("2024-03-31"));
        assertEquals(d("2023-12-31"), endFor("2023-12-01"));
        assertEquals(MAX, endFor("2024-08-01"));

        conf("INTERRUPTION_NOOVERLAP");
        // Under the other model types a start change derives nothing. INTERRUPTION_NOOVERLAP still
        // gives an empty key MAX, while INTERRUPTION_OVERLAP gives no end.
        assertNull(endFor("2024-02-10"));
        assertEquals(MAX, form(fresh(2L, "1", null, null)).getModel().getValue("enddate"));
        conf("INTERRUPTION_OVERLAP");
        assertNull(form(fresh(2L, "1", null, null)).getModel().getValue("enddate"));
    }

    @Test
    void overlappingSaveOrDeleteAsksAndGoesAheadOnceOnOk() {
        conf("NOINTERRUPTION_NOOVERLAP");
        FormView view = form(fresh(1L, "1", "2024-02-01", "2024-05-31"));
        // 02-01..05-31 overlaps ranges 1 and 2, so save asks with the add wording and cancels
        // itself.
        view.invokeOperation("save");
        assertEquals(List.of("确定是否新增数据？其日期范围与现有时间段存在交叉，完全重叠部分将删除，未完全重叠部分生效日期/失效日期将自动切割调整。"),
            view.getRequests("showConfirm"));
        assertEquals(List.of("save"), view.getRequests("operationCancelled"));
        view.answerConfirm(MessageBoxResult.Yes);
        // After Yes, the first "save" is the test's own and the second is the reissue; it passes
        // without a second cancel.
        assertEquals(List.of("save", "save"), view.getRequests("invokeOperation"));
        assertEquals(1, view.getRequests("operationCancelled").size());
        // let through once only; Cancel issues nothing
        view.invokeOperation("save");
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(2, view.getRequests("showConfirm").size());
        // The third save is the test's retry, which prompted again; Cancel added no reissue.
        assertEquals(3, view.getRequests("invokeOperation").size());

        // Changing a stored row's end switches the prompt to the revise wording.
        FormView revise = form(BusinessDataServiceHelper.loadSingle(2L, E));
        revise.getModel().setValue("enddate", d("2024-07-15"));
        revise.invokeOperation("save");
        assertTrue(revise.getRequests("showConfirm").get(0).toString().startsWith("确定是否修订数据？"));
        FormView delete = form(BusinessDataServiceHelper.loadSingle(2L, E));
        delete.invokeOperation("delete");
        // Deleting row 2 asks with the wording saying the previous range's end will follow the
        // next range's start, and Yes reissues the delete.
        assertEquals(List.of("确定是否删除数据？删除后，前一段数据的失效日期将根据后一段数据的生效日期自动调整。"),
            delete.getRequests("showConfirm"));
        delete.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("delete", "delete"), delete.getRequests("invokeOperation"));
        assertEquals(1, delete.getRequests("operationCancelled").size());
    }

    @Test
    void saveIsStoppedWithATipOrPassedOnWithoutPrompt() {
        // The missing-configuration tip; it is shown on save and is also the message of the
        // exception that TimeLinePluginUtil.getEntityConfig throws.
        String notConfigured = "当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。";
        FormView view = form(fresh(1L, "1", null, null));
        view.getModel().setValue("startdate", d("2024-02-01"));
        view.invokeOperation("save");
        assertEquals(List.of(notConfigured), view.getRequests("showTipNotification"));
        assertEquals(List.of("save"), view.getRequests("operationCancelled"));
        assertEquals(notConfigured, assertThrows(KDBizException.class, () -> TimeLinePluginUtil.getEntityConfig(E)).getMessage());
        // A logic key naming no field is refused with the same tip as no configuration.
        conf("NOINTERRUPTION_NOOVERLAP", " ,");
        view.invokeOperation("save");
        assertEquals(List.of(notConfigured, notConfigured), view.getRequests("showTipNotification"));

        conf("NOINTERRUPTION_NOOVERLAP");
        // A null employee leaves the logic key incomplete, so save is stopped with a tip.
        view = form(fresh(null, "1", "2024-02-01", "2024-02-10"));
        view.invokeOperation("save");
        assertEquals(List.of("逻辑主键字段值不能为空。"), view.getRequests("showTipNotification"));
        // Start 05-01 after end 02-01 is refused and cancelled.
        view = form(fresh(1L, "1", "2024-05-01", "2024-02-01"));
        view.invokeOperation("save");
        assertEquals(List.of("开始日期不能晚于结束日期。"), view.getRequests("showTipNotification"));
        assertEquals(List.of("save"), view.getRequests("operationCancelled"));

        // no other range affected: goes ahead
        view = form(fresh(2L, "1", "2024-01-01", "2024-12-31"));
        view.invokeOperation("save");
        assertEquals(List.of(), view.getRequests("operationCancelled"));
        assertEquals(List.of(), view.getRequests("showConfirm"));

        // custom confirm: the result goes to the operation instead of a prompt
        view = form(fresh(1L, "1", "2024-02-01", "2024-05-31"));
        // With this page-cache flag the plugin puts the handler result into the operation
        // parameter "timeLineOpResult" and cancels, instead of showing a confirm.
        view.getPageCache().put("useCustomOpConfirm", "true");
        FormOperate save = new FormOperate("save", "save");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(save, new ListSelectedRowCollection());
        plugin.beforeDoOperation(args);
        assertTrue(args.isCancel());
        // New range 02-01..05-31: row 1 ends the day before, on 01-31, and row 2 starts the day
        // after, on 06-01; row 3 is untouched.
        assertEquals("[1 01-01..01-31, 2 06-01..06-30]",
            ranges(((TimelineHandlerResult) save.getParameter().get("timeLineOpResult")).getChangeDataList()));
        assertEquals(List.of(), view.getRequests("showConfirm"));
    }

    @Test
    void addAndModifyDeleteCoveredRowsAndCutOrSplitTheOthers() {
        conf("NOINTERRUPTION_NOOVERLAP");
        // 02-01..07-01 covers row 2 wholly, so row 2 is deleted. Row 1 is cut to end 01-31, and
        // row 3 now starts 07-02, the day after the new end.
        TimelineHandlerResult result = handler().add(fresh(1L, "1", "2024-02-01", "2024-07-01"), rows(fresh(1L, "1", null, null)), true);
        assertEquals("[2 04-01..06-30]", ranges(result.getDeleteDataList()));
        assertEquals("[1 01-01..01-31, 3 07-02..09-30]", ranges(result.getChangeDataList()));
        // 05-01..05-31 lies inside row 2, which is split: row 2 keeps 04-01..04-30, and a new row
        // (id 0) takes 06-01..06-30.
        result = handler().add(fresh(1L, "1", "2024-05-01", "2024-05-31"), rows(fresh(1L, "1", null, null)), true);
        assertEquals("[2 04-01..04-30, 0 06-01..06-30]", ranges(result.getChangeDataList()));
        assertTrue(result.getDeleteDataList().isEmpty());

        // modify leaves the revised row itself out, though its stored range is covered
        DynamicObject revised = BusinessDataServiceHelper.loadSingle(2L, E);
        // Moving row 2's start to 03-31 cuts row 1 to end 03-30.
        revised.set("startdate", d("2024-03-31"));
        result = handler().modify(revised, rows(fresh(1L, "1", null, null)), true);
        assertEquals("[]", ranges(result.getDeleteDataList()));
        assertEquals("[1 01-01..03-30]", ranges(result.getChangeDataList()));
        // A record with a null start is rejected with an error, not handled.
        assertEquals(List.of("开始日期和结束日期不能为空。"),
            handler().add(fresh(1L, "1", null, "2024-01-01"), rows(fresh(1L, "1", null, null)), true).getErrorMsgList());

        conf("INTERRUPTION_OVERLAP");
        // Overlap is allowed under this model, so an overlapping add changes nothing.
        assertFalse(handler().add(fresh(1L, "1", "2024-02-01", "2024-07-15"), rows(fresh(1L, "1", null, null)), true).hasDataChanged());
    }

    @Test
    void deleteMovesThePreviousEndUnderNoInterruptionOnly() {
        conf("NOINTERRUPTION_NOOVERLAP");
        // Deleting row 2 stretches row 1 to 06-30, the day before row 3 starts. Deleting the last
        // row, row 3, gives row 2 row 3's end, 09-30. Deleting the first row changes nothing.
        assertEquals("[1 01-01..06-30]", deleted(2L));
        assertEquals("[2 04-01..09-30]", deleted(3L));
        assertEquals("[]", deleted(1L));
        // An id missing from the given rows yields an error.
        assertEquals(List.of("要删除的数据不存在。"), handler().delete(99L, rows(fresh(1L, "1", null, null)), true).getErrorMsgList());
        conf("INTERRUPTION_NOOVERLAP");
        // With gaps allowed, deleting a middle row leaves its neighbours as they are.
        assertEquals("[]", deleted(2L));
    }

    @Test
    void logListsOpenFilteredOnTheEntityOrTheRecord() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(E);
        parameter.setCaption("任职记录");
        parameter.setAppId("hbp");
        parameter.setPageId("P");
        ListView list = new ListView(parameter, null);
        list.addPlugin(new TimelineLogList());
        // viewalllog needs no selection; viewlog uses the selected row's pk.
        list.invokeOperation("viewalllog");
        list.getSelectedRows().add(new ListSelectedRow(2L));
        list.invokeOperation("viewlog");

        ListShowParameter all = (ListShowParameter) list.getRequests("showForm").get(0);
        ListShowParameter one = (ListShowParameter) list.getRequests("showForm").get(1);
        assertEquals("hbp_timelinelog", all.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, all.getOpenStyle().getShowType());
        assertEquals("entitynumber = " + E, all.getListFilterParameter().getFilter().toString());
        // viewalllog passes pkId 0, and the page id is the list page id + "_" + pkId, here "P_0".
        assertEquals("{caption=任职记录, appId=hbp, formId=" + E + ", pkId=0}", all.getCustomParams().toString());
        assertEquals("P_0", all.getPageId());
        // viewlog narrows the filter to the record with opobjid = 2, and its page id becomes
        // "P_2".
        assertEquals("entitynumber = " + E + " and opobjid = 2", one.getListFilterParameter().getFilter().toString());
        assertEquals("P_2", one.getPageId());
    }

    @Test
    void logListChecksPermissionAndShowsReadableColumns() {
        conf("NOINTERRUPTION_NOOVERLAP");
        // The current user is set so the permission check looks up user 7.
        RequestContext.get().setCurrUserId(7L);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hbp_timelinelog");
        for (Object[] param : new Object[][]{{"caption", "任职记录"}, {"appId", "hbp"}, {"formId", E}, {"pkId", 2L}}) {
            parameter.setCustomParam((String) param[0], param[1]);
        }
        ListView denied = new ListView(parameter, null);
        denied.addPlugin(new TimelineLogDetailList());
        // Without view permission on the entity, open fails and names the caption in the message.
        assertFalse(denied.open());
        assertEquals(List.of("您没有基础资料任职记录的查看权限。"), denied.getRequests("openCancelled"));

        PermissionServiceHelper.grant(7L, E, PermissionServiceHelper.VIEW_PERM_ITEM);
        ListView logs = new ListView(parameter, null);
        logs.addPlugin(new TimelineLogDetailList());
        assertTrue(logs.open());
        // Once opened, the caption gets the log suffix.
        assertEquals("任职记录日志", parameter.getCaption());
        logs.getSelectedRows().add(new ListSelectedRow(11L));
        logs.invokeOperation("viewdetails");
        // The detail opens as a modal on the selected log row's pk (11), passing the same caption,
        // appId and formId.
        assertEquals("hbp_timelinelogdetail Modal {pkId=11, caption=任职记录, appId=hbp, formId=" + E + "} hasRight",
            logs.getRequests("showForm").get(0).toString());
        // Operation codes map to readable names: timeline_new, timeline_delete and save become
        // new, delete and modify.
        assertEquals(List.of("新增", "删除", "修改"), List.of(logs.packageData("opname", "timeline_new"),
            logs.packageData("opname", "timeline_delete"), logs.packageData("opname", "save")));
        // For pkId 2 (employee 1, jobtype "1") the text joins the employee's name and the combo
        // caption with "_".
        assertEquals("张三_全职", logs.packageData("oplogickey", null));

        // viewalllog passes pkId 0, or no logic keys: the row's own text stays; a key with no text gives ""
        assertEquals("1_1", logList(0L).packageData("oplogickey", "1_1"));
        // Record 5 has jobtype "3", which is no combo item, so with jobtype as the only key its
        // text is "".
        save(E, "id", 5L, "employee", emp(2L), "jobtype", "3");
        conf("NOINTERRUPTION_NOOVERLAP", "jobtype");
        assertEquals("", logList(5L).packageData("oplogickey", null));
        conf("NOINTERRUPTION_NOOVERLAP", " ,");
        assertEquals("1_1", logList(2L).packageData("oplogickey", "1_1"));
    }

    /**
     * The list is never opened; the tests call packageData on it directly with only formId and
     * pkId set.
     */
    static ListView logList(Object pkId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCustomParam("formId", E);
        parameter.setCustomParam("pkId", pkId);
        ListView list = new ListView(parameter, null);
        list.addPlugin(new TimelineLogDetailList());
        return list;
    }
}

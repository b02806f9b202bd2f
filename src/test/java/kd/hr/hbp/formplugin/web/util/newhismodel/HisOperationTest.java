/*
 * Operations on history-model data (jobs H4-H7): disable (date dialog, result on form and list) and
 * the version-change check.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import static kd.hr.hbp.formplugin.web.util.newhismodel.HisDisableTool.*;
import static kd.hr.hbp.formplugin.web.util.newhismodel.HisHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcTipsServiceNew;
import kd.hr.hrcs.servicehelper.HRCSHismodelService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of HisDisableTool and HisLineChangeValidator on the edit page and list of BO, over the
 * data set up by HisHost.reset().
 */
class HisOperationTest {

    /**
     * Record 100's lock is only a warning, and the tests below show it treated as awaiting
     * confirmation.
     */
    private static final OperateErrorInfo LOCKED_100 = new OperateErrorInfo(100L, "BO100: 锁定", ErrorLevel.Warning);
    /**
     * Record 200's lock is fatal, so the tests count it as failed.
     */
    private static final OperateErrorInfo LOCKED_200 = new OperateErrorInfo(200L, "BO200: 锁定", ErrorLevel.FatalError);

    @BeforeEach
    void setUp() {
        reset();
    }

    /** Clicks disable: "tips:" + showTips of the date dialog, or "msg:" + isshowmessage. */
    private static String disable(P plugin) {
        // The dialog decision is made in beforeDoOperation, the same way a real plugin would make
        // it.
        plugin.before = args -> showSetDisableDatePage(args, BO, plugin.getView(), plugin);
        plugin.v().invokeOperation("disable");
        FormShowParameter dialog = shown(plugin.v());
        // With no dialog shown, the operation's isshowmessage variable is reported instead.
        return dialog == null ? "msg:" + plugin.option("isshowmessage") : "tips:" + dialog.getCustomParam("showTips");
    }

    private static void audit() {
        // A basedata config row marks BO as needing audit, which changes which rows qualify for
        // disabling.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hbp_basedataconfig");
        config.set("entitynumber", BO);
        config.set("needaudit", true);
        BusinessDataServiceHelper.save(new DynamicObject[]{config});
    }

    /** The plugin's after-disable on its list or form; in the result a Long succeeded, an error info failed. */
    private static boolean afterDisable(P plugin, Object... items) {
        OperationResult result = new OperationResult();
        for (Object item : items) {
            if (item instanceof Long) {
                // A Long counts as a succeeded pk. Any other item must be an OperateErrorInfo, or
                // the cast throws.
                result.getSuccessPkIds().add(item);
            } else {
                result.getAllErrorOrValidateInfo().add((OperateErrorInfo) item);
            }
        }
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(new FormOperate("disable", "禁用"), "disable", result);
        // List views report through showDisableResultForList, which returns a boolean. The edit
        // page's method returns nothing, so true is reported for it.
        if (plugin.getView() instanceof IListView) {
            return showDisableResultForList(args, plugin.getView(), plugin);
        }
        showDisableResultForEdit(args, plugin.getView(), plugin);
        return true;
    }

    @Test
    void disableOnListAsksForTheDateFirstThenGoesAheadWithIt() {
        audit();
        update(200, "enable", "10");
        P plugin = openList(100, 200);
        disable(plugin);
        // The first click opens the date dialog, and the dialog's close callback is
        // setDisableDate.
        assertEquals("hbp_hissetdisabledate Modal {showTips=true} closeCallBack=setDisableDate", shown(plugin.v()).toString());
        // The chosen date is placed in the page cache as the dialog would leave it before the
        // operation is issued again.
        plugin.v().getPageCache().put("hisSetDisableDate", "2025-06-01");
        plugin.v().invokeOperation("disable");
        // Only the first click was cancelled. The second goes ahead, carrying the date and telling
        // the operation not to show its own message.
        assertEquals(List.of("disable"), plugin.v().getRequests("operationCancelled"));
        assertEquals("2025-06-01 false", plugin.option("hisDisableDate") + " " + plugin.option("isshowmessage"));
    }

    @Test
    void dateDialogFollowsTheRowRulesOfAuditAndNoAudit() {
        update(200, "enable", "10");
        // Without audit, 100 (enable "1") qualifies but 200 (enable "10") does not. The dialog
        // opens with showTips true, because some selected rows are left out.
        assertEquals("tips:true", disable(openList(100, 200)));
        // With every selected row qualifying, the dialog opens with showTips false.
        assertEquals("tips:false", disable(openList(100)));
        // When no selected row qualifies, no dialog opens.
        assertEquals("msg:false", disable(openList(200)));
        audit();
        update(100, "status", "A");
        // Under audit, 100 with status "A" no longer qualifies and 200 is still off, so no dialog
        // opens.
        assertEquals("msg:false", disable(openList(100, 200)));
        update(200, "enable", "1");
        // Once 200 qualifies again, it is the only qualifying row of two, so showTips is true.
        assertEquals("tips:true", disable(openList(100, 200)));
        assertEquals("msg:false", disable(open(load(100))));
        assertEquals("tips:false", disable(open(load(200))));
        update(200, "enable", "10");
        assertEquals("msg:false", disable(open(load(200))));
        update(200, "enable", "1");
        DispatchServiceHelper.register("hrcs", "IHRCSHismodelService", new HRCSHismodelService());
        // A service without the setdisabledate setting never opens the dialog, even for a
        // qualifying row.
        assertEquals("msg:false", disable(open(load(200))), "no date setting");
    }

    @Test
    void disableOnFormOpensTheConfirmPageForVersionsToCome() {
        P plugin = open(load(100));
        afterDisable(plugin, LOCKED_100);
        // The warning on 100 leaves it awaiting confirmation, so the confirm page opens with 100
        // pending. No date was cached, so hisDisableDate is null.
        assertEquals("hbp_hisconfirmdisable Modal \"待确认\" {hisFormId=hbp_hisbo, notConfirmIds=[100], hisDisableDate=null} closeCallBack=ConfirmDisable",
            shown(plugin.v()).toString());
    }

    @Test
    void disableOnFormWithNothingPendingReportsAndRefreshes() {
        P plugin = open(load(200));
        afterDisable(plugin, 200L);
        // A clean success on the form only shows a success notification.
        assertEquals(List.of("禁用成功。"), plugin.v().getRequests("showSuccessNotification"));
        plugin = open(load(100));
        plugin.v().getPageCache().put("hisDisableDate", "2026-06-01");
        afterDisable(plugin, new OperateErrorInfo(100L, "锁定", ErrorLevel.FatalError), LOCKED_100);
        // When a record carries a fatal error as well as the warning, only the fatal message is
        // shown.
        assertEquals(List.of("锁定"), plugin.v().getRequests("showErrorNotification"));
        plugin = open(load(100));
        plugin.v().getPageCache().put("hisDisableDate", "2026/06/01");
        afterDisable(plugin, LOCKED_100);
        // With a cached date written with slashes, the warning is shown as a tip and the page is
        // refreshed instead of opening the confirm page.
        assertEquals(List.of("BO100: 锁定"), plugin.v().getRequests("showTipNotification"));
        assertEquals(List.of("refresh"), plugin.v().getRequests("invokeOperation"));
    }

    @Test
    void disableOnListShowsCountsAndPendingRecords() {
        P plugin = openList(100, 200);
        assertTrue(afterDisable(plugin, 200L));
        // 100 is in neither the succeeded nor the failed set, so it counts as awaiting
        // confirmation: 2 records, 1 succeeded, 0 failed, 1 pending. Only the grid view column
        // number is passed on, not the filter grid column enable.
        assertEquals("hbp_hisdisableresult Modal \"操作结果\" {pkNumbers={100=BO100}, hasMore=false, title=共2条单据，禁用成功1条，失败0条，待确认1条, "
            + "failCount=0, failtitle=禁用失败（0）, confirmtitle=待确认（1）, operateName=禁用, errorMsg=[], notConfirmIds=[100], hisFormId=hbp_hisbo, "
            + "showListColumns=[{caption=编码, key=number}], hisDisableDate=null} closeCallBack=ConfirmDisable", shown(plugin.v()).toString());
        P version = open(load(102));
        version.getModel().setValue("enable", "10");
        // Resetting turns enable "10" back to "1" on the version's model.
        resetEnableField(version.getModel());
        assertEquals("1", version.getModel().getValue("enable"));
    }

    @Test
    void listCountsChooseTheResultPage() {
        P plugin = openList(100, 200);
        assertTrue(afterDisable(plugin, 100L, 200L));
        assertEquals(List.of("禁用成功。"), plugin.v().getRequests("showSuccessNotification"));
        plugin = openList(200);
        // A list whose only record failed fatally returns false and shows the error instead of a
        // result page.
        assertFalse(afterDisable(plugin, LOCKED_200));
        assertEquals(List.of("BO200: 锁定"), plugin.v().getRequests("showErrorNotification"));
        plugin = openList(100, 200);
        plugin.v().getPageCache().put("hisDisableDate", "2027-01-01");
        assertTrue(afterDisable(plugin, LOCKED_100, LOCKED_200));
        // With a cached date, the warning on 100 counts as a failure too, so both records fail and
        // the general result page opens.
        assertTrue(shown(plugin.v()).toString().startsWith("bos_operationresult Modal {pkNumbers={100=BO100, 200=BO200}, hasMore=false, "
            + "operateName=禁用, title=共2条单据，禁用成功0条，失败2条"));
        plugin = openList(100);
        // An empty result leaves the selected 100 pending, so the confirm page opens with the
        // list's columns.
        assertTrue(afterDisable(plugin));
        assertTrue(shown(plugin.v()).toString().startsWith("hbp_hisconfirmdisable Modal \"待确认\" {showListColumns="));
    }

    /** A change page whose plugin checks each operation, and issues it again when the confirm page closes. */
    private static FormView changePage(DynamicObject version, Object... params) {
        P plugin = open(version, params);
        // The operation is cancelled whenever the validator rejects it for the operation's key.
        plugin.before = args -> args.setCancel(!new HisLineChangeValidator(plugin.getView(), plugin.getModel(), plugin)
            .validateVersionChange(((AbstractOperate) args.getSource()).getOperateKey()));
        // The confirm page closes with the operation key as its action id, so closing it issues
        // the same operation again.
        plugin.closed = e -> plugin.getView().invokeOperation(e.getActionId());
        return plugin.v();
    }

    /** A new version of business object 100 taking effect from the date. */
    private static DynamicObject newVersion(String start) {
        DynamicObject version = load(102);
        // The copy of 102 gets the unused id 104 and is never saved, so the validator sees it as a
        // new version.
        version.set("id", 104L);
        version.set("startdate", date(start));
        return version;
    }

    @Test
    void changeMovingOtherVersionsIsConfirmedThenChecked() {
        PermissionServiceHelper.grant(1L, BO, "4730fc9f000030ae");
        // The new version starts on a date inside 102's range, so 102 must end one day earlier
        // than that start. The tips page lists this change.
        FormView view = changePage(newVersion("2025-06-01"), "fromPage", "fromHisAction", "boid", "100");
        view.invokeOperation("confirmchange");
        // confirmShow is set in the page cache so that the reissued operation is not stopped by
        // the tips again.
        assertEquals("1", view.getPageCache().get("confirmShow"));
        assertTrue(shown(view).toString().matches("hbp_hisconfirmoptips Modal \\{operation=confirmchange, tips=\\[\\{\"id\":102,"
            + "\"oldStartDate\":\"2023-01-01\",.*\"newEndDate\":\"2025-05-31\"}]} closeCallBack=confirmchange"));
        new FormView(shown(view), null).close();
        // Closing the tips page reissues confirmchange, which goes ahead, so only the first
        // attempt is cancelled.
        assertEquals(List.of("confirmchange"), view.getRequests("operationCancelled"));
        PermissionServiceHelper.revoke(1L, BO, "4730fc9f000030ae");
        view.invokeOperation("confirmchange");
        new FormView(shown(view), null).close();
        // After the grant is revoked, the reissued operation is also cancelled, making three
        // cancellations in total. The data-permission tip explains why.
        assertEquals(3, view.getRequests("operationCancelled").size());
        assertEquals(List.of("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。"), view.getRequests("showTipNotification"));
    }

    private static boolean goesAhead(FormView view, String operation) {
        view.invokeOperation(operation);
        // An operation goes ahead when nothing cancelled it and no confirm page opened.
        return view.getRequests("operationCancelled").isEmpty() && shown(view) == null;
    }

    @Test
    void changeGoesAheadUnlessAnotherVersionMoves() {
        DynamicObject moving = newVersion("2025-06-01");
        // Pages not opened from a history action are not checked.
        assertTrue(goesAhead(changePage(moving), "confirmchange"), "not from a history action");
        // Only confirmchange is checked, so save goes ahead even when another version moves.
        assertTrue(goesAhead(changePage(moving, "fromPage", "fromHisAction"), "save"));
        FormView skipped = changePage(moving, "fromPage", "fromHisAction");
        // The skipValidateVersionChange flag in the page cache turns the check off.
        skipped.getPageCache().put("skipValidateVersionChange", "1");
        assertTrue(goesAhead(skipped, "confirmchange"));
        // 103 unchanged moves no other version.
        assertTrue(goesAhead(changePage(load(103), "fromPage", "fromHisAction"), "confirmchange"), "no other version moves");
        moving = load(103);
        moving.set("startdate", date("2026-03-01"));
        HisVersionCalcTipsServiceNew tips = HisVersionCalcTipsServiceNew.getInstance();
        // Moving 103's start earlier pulls 102's end to the day before the new start.
        assertTrue(tips.calcTipsVo(moving).matches("\\[\\{\"id\":102,.*\"newEndDate\":\"2026-02-28\"}]"), "extended");
        // A new version starting on 103's start replaces 103, so its new end date is null.
        assertTrue(tips.calcTipsVo(newVersion("2026-01-01")).matches("\\[\\{\"id\":103,.*\"newEndDate\":null}]"), "replaced");
    }
}

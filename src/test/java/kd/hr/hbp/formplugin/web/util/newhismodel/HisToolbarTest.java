/*
 * Toolbars of history-model pages (jobs H1-H3): generated buttons and what each stage shows.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import static kd.hr.hbp.formplugin.web.util.newhismodel.HisHost.*;
import static kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBtnGenTool.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Checks that the history-model toolbar tool builds each edit and list toolbar with the expected
 * button keys in the expected order, and that each display stage shows and hides the expected
 * buttons. The run helper opens a page, gives it a toolbar with its starting keys, applies one
 * tool call and returns the resulting keys joined by spaces. The shown helper reduces the
 * visibility of several keys to one short string. One test turns on the no-permission hiding
 * switch and grants a single permission before building the list toolbars.
 */
class HisToolbarTest {

    @BeforeEach
    void setUp() {
        reset();
        meta();
    }

    /** The toolbar after the tool ran on a new edit page with these params, or a list for "list". */
    private static String run(Consumer<IFormView> tool, Object... params) {
        // Exactly one argument selects the list page; the tests pass "list" there. Any other
        // count, including none, opens an edit page with the params, so an edit page can never be
        // opened with exactly one param.
        boolean list = params.length == 1;
        FormView view = (list ? openList() : open(load(100), params)).v();
        // The expected strings build on these starting keys: for example, the save tool turns
        // "bar_new bar_save bar_delete bar_disable bar_close" into "bar_save bar_new bar_delete
        // bar_disable bar_close".
        Toolbar toolbar = list ? toolbar(view, "toolbarap", "tblnew", "tbldel")
            : toolbar(view, "tbmain", "bar_new", "bar_save", "bar_delete", "bar_disable", "bar_close");
        // The keys are read afterwards from the toolbar reference captured above, so only changes
        // made to that same control are seen.
        tool.accept(view);
        return String.join(" ", toolbar.getControlKeys());
    }

    /** T, F or - (untouched) per key. */
    private static String shown(FormView view, String keys) {
        // A key whose visibility was never set gives null and is shown as "-", so keys "a b" with
        // a shown and b unset give "T-".
        return Arrays.stream(keys.split(" ")).map(view::isVisible).map(v -> v == null ? "-" : v ? "T" : "F").collect(Collectors.joining());
    }

    @Test
    void editToolbarsHoldTheGeneratedButtonsInOrder() {
        assertEquals("bar_save bar_new bar_delete bar_disable bar_close", run(HisModelEditBtnGenTool::createBdBillEditSaveBtn));
        assertEquals("bar_delete bar_disable insertdatabtn bar_save confirmchange bar_revise bar_reviserecord hisversionbtn tblclosehis",
            run(v -> createBillEditHisBtnBar(v, true)));
        // The second call, with false, leaves bar_save out and changes confirmchange's operation.
        // That button sits at index 3: bar_delete, bar_disable, insertdatabtn, confirmchange.
        assertEquals("bar_delete bar_disable insertdatabtn confirmchange bar_revise bar_reviserecord hisversionbtn tblclosehis", run(v -> {
            createBillEditHisBtnBar(v, true);
            createBillEditHisBtnBar(v, false);
            assertEquals("confirmchangenoaudit", ((Toolbar) v.getControl("tbmain")).getControls().get(3).get("operationKey"));
        }));
        // The revise bar keeps bar_save but drops the other starting keys.
        assertEquals("bar_save bar_revise bar_reviserecord tblclosehis", run(v -> createBillEditReviseBtnBar(v, "revise")));
        // Passing true adds the change-save and audit-confirm buttons; passing false adds only a
        // confirm button.
        assertEquals("bar_changesave bar_auditconfirmchange bar_revise bar_reviserecord tblclosehis", run(v -> createBillEditNonHisBtnBar(v, true)));
        assertEquals("bar_confirmchange bar_revise bar_reviserecord tblclosehis", run(v -> createBillEditNonHisBtnBar(v, false)));
        assertEquals("tblclosehis", run(HisModelEditBtnGenTool::onlyCloseBtnBar));
    }

    @Test
    void listToolbarsAreRebuilt() {
        // The list bars replace the starting tblnew and tbldel entirely.
        assertEquals("insertdatabtn confirmchange deletehisbtn versionchangecomparebtn tblrefreshhis tblclosehis",
            run(v -> createBillListHisBtnBar(v, true), "list"));
        assertEquals("tbl_auditconfirmchange tbl_deletehis versionchangecomparebtn tblrefreshhis tblclosehis",
            run(v -> createNonHisListBtnBar(v, true), "list"));
    }

    @Test
    void listButtonsWithoutPermissionAreLeftOutWhenTheSwitchIsOn() {
        PermCommonUtil.setEnableNoPermBtnHide(true);
        PermissionServiceHelper.grant(1L, BO, "4715e1f1000000ac");
        // With the switch on and one permission granted, insertdatabtn and confirmchange are left
        // out, while delete, compare, refresh and close remain.
        assertEquals("deletehisbtn versionchangecomparebtn tblrefreshhis tblclosehis", run(v -> createBillListHisBtnBar(v, true), "list"));
        // The same applies to tbl_auditconfirmchange on the non-history list bar.
        assertEquals("tbl_deletehis versionchangecomparebtn tblrefreshhis tblclosehis", run(v -> createNonHisListBtnBar(v, true), "list"));
    }

    @Test
    void eachStageShowsItsButtons() {
        FormView view = open(load(102)).v();
        toolbar(view, "tbmain");
        displayAfterNewVersionSave(view);
        assertEquals("TF", shown(view, "tblclosehis bar_revise"));
        view.getPageCache().put("openrevise", "1");
        displayReviseBtnBar(view);
        assertEquals("TTFFF", shown(view, "bar_save bar_close bar_new bar_delete bar_disable"));
        displayAfterNewVersionSave(view);
        // Unlike the first call, bar_revise is now shown, after "openrevise" was put in the page
        // cache and the revise bar was displayed.
        assertEquals("TTFFF", shown(view, "tblclosehis bar_revise bar_save confirmchange bar_new"));
        displayReviseVersionSave(view);
        assertEquals("TFFF", shown(view, "bar_close tblclosehis bar_save bar_new"));
        hideAfterReviseSave(view);
        // After the revise save, the three editing buttons are hidden and both close buttons are
        // shown.
        assertEquals("FFFTTT", shown(view, "bar_save bar_new bar_delete bar_disable bar_close tblclosehis"));
        afterConfirmChangeHisBtnBar(view);
        assertEquals("TTTFFF", shown(view, "bar_revise hisversionbtn bar_disable confirmchange bar_close changedescription"));
        createBillEditNonHisBtnBarForRevise(view, true);
        assertEquals("TTFF", shown(view, "bar_save bar_close bar_new bar_delete"));
    }
}

/*
 * The host's part of the history-model tests: declares the versioned entity and its form as the
 * designer would, saves versioned data, and opens stand-in views with a plugin.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hrcs.servicehelper.HRCSHismodelService;

/**
 * Shared setup for the history-model tests. It builds the versioned entity and its data, opens
 * edit and list views with a recording plugin, and inspects what the views were asked to show.
 */
class HisHost {

    /**
     * Entity key of the versioned business object, used as form id, entity type and permission
     * target.
     */
    static final String BO = "hbp_hisbo";
    /**
     * Permission item granted to and revoked from user 1 by the attachment tests. It is passed
     * along exactly as written.
     */
    static final String ATT_PERM = "2NJ6+I0X0CJ8";

    /** A page's plugin; each test says what it does on the events. */
    static class P extends AbstractFormPlugin {
        /**
         * Hooks default to doing nothing, so a view can raise events before a test sets them.
         */
        Consumer<BeforeDoOperationEventArgs> before = args -> { };
        Consumer<ClosedCallBackEvent> closed = e -> { };
        /**
         * The last before-operation args are kept so option() can read the operation's variables
         * after invokeOperation returns.
         */
        BeforeDoOperationEventArgs lastBefore;

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            // The args are stored before the hook runs, so option() also sees operations that the
            // hook cancels.
            lastBefore = args;
            before.accept(args);
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            closed.accept(e);
        }

        FormView v() {
            // The views built here are FormView or ListView, and attach() accepts ListView as a
            // FormView, so the cast holds for every plugin made by open and openList.
            return (FormView) getView();
        }

        String option(String name) {
            // Reads a variable from the option of the operation behind the last beforeDoOperation.
            // Before any operation has run, lastBefore is null.
            return ((AbstractOperate) lastBefore.getSource()).getOption().getVariableValue(name);
        }
    }

    /**
     * Clears the stand-in; sets up user 1, the business object's entity type, the disable-date setting and the data:
     * business object 100 with versions 101 (past), 102 (current), 103 (future); 200 with 201, 202.
     */
    static void reset() {
        // Every registry is cleared before anything is registered, so no data or grants leak from
        // one test into the next.
        EntityMetadataCache.clear();
        BusinessDataServiceHelper.clear();
        AttachmentServiceHelper.clear();
        DispatchServiceHelper.clear();
        PermissionServiceHelper.clear();
        PermCommonUtil.clear();
        MetadataDao.clear();
        // User 1 is the id the tests grant and revoke permissions for.
        RequestContext.get().setCurrUserId(1L);
        DynamicObjectType type = new DynamicObjectType(BO).setAppId("hbp");
        String[] fields = "id boid number startdate enddate enable status sourcevid attcount".split(" ");
        // The loop starts at 1, so "id" is not added as a property here. The other eight fields
        // become properties named after themselves.
        for (int i = 1; i < fields.length; i++) {
            type.addProperty(new DynamicProperty(fields[i], fields[i]));
        }
        EntityMetadataCache.register(type);
        // Each comma-separated group is id, boid, start date, end date, sourcevid. For example,
        // "100 100 … 102" becomes id 100, boid 100, number "BO100", enable "1", status "C",
        // sourcevid 102. Rows 101-103 belong to business object 100 and have sourcevid 0.
        for (String version : ("100 100 2023-01-01 2025-12-31 102,101 100 2022-01-01 2022-12-31 0,102 100 2023-01-01 2025-12-31 0,103 100 "
            + "2026-01-01 2999-12-31 0,200 200 2023-01-01 2999-12-31 202,201 200 2022-01-01 2022-12-31 0,202 200 2023-01-01 2999-12-31 0").split(",")) {
            String[] v = version.split(" ");
            // The values cover the first eight fields in order, so attcount stays unset.
            Object[] values = {Long.valueOf(v[0]), Long.valueOf(v[1]), "BO" + v[0], date(v[2]), date(v[3]), "1", "C", Long.valueOf(v[4])};
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(BO);
            for (int i = 0; i < values.length; i++) {
                row.set(fields[i], values[i]);
            }
            BusinessDataServiceHelper.save(new DynamicObject[]{row});
        }
        HRCSHismodelService hrcs = new HRCSHismodelService();
        // setdisabledate "true" turns on the disable-date dialog for BO. HisOperationTest
        // registers a service without this setting to check what happens when it is missing.
        hrcs.setHisEntityEventBo(BO, Map.of("setdisabledate", "true"));
        DispatchServiceHelper.register("hrcs", "IHRCSHismodelService", hrcs);
    }

    static void update(long id, String field, Object value) {
        // The id must already be stored. The row is loaded, changed and saved whole.
        DynamicObject row = load(id);
        row.set(field, value);
        BusinessDataServiceHelper.save(new DynamicObject[]{row});
    }

    static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, BO);
    }

    static Date date(String text) {
        // java.sql.Date.valueOf accepts only year-month-day text with dashes and throws
        // IllegalArgumentException otherwise. The result is a java.util.Date.
        return java.sql.Date.valueOf(text);
    }

    /** The edit page of the data, with custom params key, value, ... */
    static P open(DynamicObject data, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        // The edit page uses the entity key as its form id. The model wraps the given row, which
        // need not be stored.
        parameter.setFormId(BO);
        return attach(new FormView(params(parameter, params), new BillModel(data)));
    }

    /** The list with those stored rows selected. */
    static P openList(long... selected) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(BO);
        // The list's own model holds a fresh empty row, and only the selected rows carry data.
        ListView view = new ListView((ListShowParameter) params(parameter), new BillModel(BusinessDataServiceHelper.newDynamicObject(BO)));
        view.addControl(new BillList("billlistap", EntityMetadataCache.getDataEntityType(BO)));
        // Two columns are shown: number in the grid view and enable in the filter grid.
        view.getShowListColumns().addAll(List.of(new ListColumn("number", "编码", "gridview"), new ListColumn("enable", "状态", "filtergrid")));
        for (long id : selected) {
            ListSelectedRow row = new ListSelectedRow(id);
            // Number and status are read from the stored row, so each selected id must exist.
            row.setNumber(load(id).getString("number"));
            row.setBillStatus(load(id).getString("status"));
            view.getSelectedRows().add(row);
        }
        return attach(view);
    }

    private static FormShowParameter params(FormShowParameter parameter, Object... params) {
        parameter.setAppId("hbp");
        // Params are read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return parameter;
    }

    private static P attach(FormView view) {
        P plugin = new P();
        // The new plugin is the only handle a test keeps. The view is reached through getView().
        view.addPlugin(plugin);
        return plugin;
    }

    /** The designed form: toolbar "tbmain" with its buttons; its list: toolbar "_toolbar_". */
    static void meta() {
        FormMetadata form = toolbarMeta("form", "tbmain", "bar_new bar_save bar_delete bar_disable bar_close");
        BasedataFormAp basedata = new BasedataFormAp();
        basedata.setListMeta(toolbarMeta("list", "_toolbar_", "tblnew tbldel"));
        form.getItems().add(basedata);
        MetadataDao.register(BO, form);
    }

    private static FormMetadata toolbarMeta(String id, String toolbar, String buttons) {
        FormMetadata meta = new FormMetadata(id);
        // The toolbar itself has no parent. Each button's parent is the toolbar's id, made from
        // the form id plus the key. For example, in "form", bar_save gets id "formbar_save" and
        // parent "formtbmain".
        for (String key : (toolbar + " " + buttons).split(" ")) {
            ControlAp<Object> control = new ControlAp<>();
            control.setKey(key);
            control.setId(id + key);
            control.setParentId(key.equals(toolbar) ? null : id + toolbar);
            meta.getItems().add(control);
        }
        return meta;
    }

    /** Adds the toolbar with its designed buttons. */
    static Toolbar toolbar(FormView view, String key, String... buttons) {
        Toolbar toolbar = new Toolbar(key);
        for (String button : buttons) {
            // Each button is recorded only as a map holding its key.
            toolbar.getControls().add(Map.of("key", button));
        }
        view.addControl(toolbar);
        return toolbar;
    }

    /** Panel "attachmentpanel" on the form, "attachmentpanel1" in the flex panel "flex". */
    static AttachmentPanel[] panels(FormView view) {
        AttachmentPanel[] panels = {new AttachmentPanel("attachmentpanel"), new AttachmentPanel("attachmentpanel1")};
        Container flex = new Container("flex");
        // Only the container is added to the view, so panel B can be found only by looking inside
        // containers.
        flex.getItems().add(panels[1]);
        view.addControl(panels[0]);
        view.addControl(flex);
        return panels;
    }

    static Map<String, Object> att(String uid, String panel) {
        // The map is mutable so tests can add or remove keys. Every attachment has the same
        // attPkId 7 and lastModified 1, and its url is "/att/" plus the uid.
        return new HashMap<>(Map.of("uid", uid, "url", "/att/" + uid, "fattachmentpanel", panel, "attPkId", 7L, "lastModified", 1L));
    }

    /** The last form shown; null when none. */
    static FormShowParameter shown(FormView view) {
        List<Object> shown = view.getRequests("showForm");
        // showForm requests are kept in order, so the last one is the form shown most recently.
        return shown.isEmpty() ? null : (FormShowParameter) shown.get(shown.size() - 1);
    }
}

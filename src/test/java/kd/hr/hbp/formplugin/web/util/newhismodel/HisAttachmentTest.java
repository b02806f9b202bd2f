/*
 * Attachments of history-model pages (jobs H8-H12): carried into a new page, bound there under new
 * uids, handed to the operation, removed, kept free of repeats.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import static kd.hr.hbp.formplugin.web.util.newhismodel.HisAttachmentTool.*;
import static kd.hr.hbp.formplugin.web.util.newhismodel.HisHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of HisAttachmentTool. Each test starts from the data HisHost.reset() sets up, with user 1
 * granted the attachment permission item on the business object.
 */
class HisAttachmentTest {

    /**
     * Panel keys match the two panels HisHost.panels() adds: A sits directly on the form and B
     * sits inside the container "flex".
     */
    private static final String A = "attachmentpanel";
    private static final String B = "attachmentpanel1";

    @BeforeEach
    void setUp() {
        reset();
        // User 1 is the current user set by reset(), so the tools find view permission on
        // attachments. The test of empty panels revokes it again.
        PermissionServiceHelper.grant(1L, BO, ATT_PERM);
    }

    /**
     * Custom params and panel data arrive as plain Objects, so the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> uids(Object attachments) {
        // Sorting the uids lets assertions ignore the order in which a tool emits attachments. The
        // uids here are all Strings, so they compare naturally.
        return ((List<Map<String, Object>>) attachments).stream().map(att -> att.get("uid")).sorted().collect(Collectors.toList());
    }

    /** A page of version 102 opened by the history action, three attachments carried in. */
    private static P newPage(String action, Object... more) {
        // The first two carried attachments name panel A and the third names B, so a new page
        // should end with two in A and one in B. The list is mutable so the tool may change it.
        List<Object> params = new ArrayList<>(List.of("his_action", action, "attachments",
            new ArrayList<>(List.of(att("rc-1-1", A), att("rc-1-2", A), att("rc-1-3", B)))));
        // Extra key/value pairs follow the history action and the attachments, so their count must
        // be even.
        params.addAll(List.of(more));
        return open(load(102), params.toArray());
    }

    private static List<?> staged(FormView view, String panel) {
        // Staged attachments sit in the page cache under "TampAttCache" plus the page id, as JSON
        // mapping a panel key to its list. A panel with nothing staged gives null.
        return (List<?>) SerializationUtils.fromJsonString(view.getPageCache().get("TampAttCache" + view.getPageId()), Map.class).get(panel);
    }

    @Test
    void attachmentsGoIntoTheNewPageWithoutRepeats() {
        P plugin = open(load(100));
        AttachmentPanel[] panels = panels(plugin.v());
        // rc-1-1 is bound in both panels, but the collected param must hold it only once. Three
        // distinct uids are expected, not four.
        panels[0].bindData(List.of(att("rc-1-1", A), att("rc-1-2", A)));
        panels[1].bindData(List.of(att("rc-1-3", B), att("rc-1-1", A)));
        FormShowParameter next = new FormShowParameter();
        putAttachmentsIntoCustomParam(plugin.getView(), next);
        assertEquals(List.of("rc-1-1", "rc-1-2", "rc-1-3"), uids(next.getCustomParam("attachments")));
        for (Map<String, Object> stored : List.of(att("rc-9-1", A), att("rc-9-2", B))) {
            // the store keeps each attachment under its panel, not naming it in the map
            AttachmentServiceHelper.addAttachment(BO, 100L, (String) stored.remove("fattachmentpanel"), stored);
        }
        // After reload, panel A shows only rc-9-1, so the bound data is replaced from the store
        // rather than merged with the rc-1 attachments.
        reloadAttachments(plugin.getView(), 100L);
        assertEquals(List.of("rc-9-1"), uids(panels[0].getAttachmentData()));
        putAttachmentsIntoCustomParam(plugin.getView(), next);
        Object nextFromReload = next.getCustomParam("attachments");
        assertEquals(List.of("rc-9-1", "rc-9-2"), uids(nextFromReload));
        // Reloading must not leave the load_attachment_from_db flag on the page's show parameter.
        assertNull(plugin.v().getFormShowParameter().getCustomParam("load_attachment_from_db"));
        // The overload taking the parameter first collects the same attachments as the view-first
        // one.
        putAttachmentsIntoCustomParam(next = new FormShowParameter(), plugin.getView());
        assertEquals(List.of("rc-9-1", "rc-9-2"), uids(next.getCustomParam("attachments")));
        // This overload reads straight from the store by entity and id, and yields the same two
        // uids as the reloaded panels.
        putAttachmentsIntoCustomParam(BO, 100L, next = new FormShowParameter());
        assertEquals(List.of("rc-9-1", "rc-9-2"), uids(next.getCustomParam("attachments")));
        // the reloaded attachments open a new page: each is bound to the panel it names
        P inserted = open(load(102), "his_action", "open_insert_data_page", "attachments", nextFromReload);
        AttachmentPanel[] insertedPanels = panels(inserted.v());
        newPageProcessAttachments(inserted.getView());
        assertEquals(List.of(1, 1), List.of(insertedPanels[0].getAttachmentData().size(), insertedPanels[1].getAttachmentData().size()));
    }

    @Test
    void newPageBindsEachPanelUnderNewUids() {
        P plugin = newPage("open_insert_data_page");
        AttachmentPanel[] panels = panels(plugin.v());
        newPageProcessAttachments(plugin.getView());
        List<Map<String, Object>> bound = panels[0].getAttachmentData();
        for (int i = 0; i < 2; i++) {
            String uid = (String) bound.get(i).get("uid");
            // A new uid ends with its one-based position in the panel and no longer carries the
            // "rc-1-" prefix. For example, the second attachment gets a uid ending in "-2" under a
            // new prefix.
            assertTrue(uid.endsWith("-" + (i + 1)) && !uid.startsWith("rc-1-"), uid);
            // The sort value is the zero-based position, so it runs 0, 1 for panel A's two
            // attachments.
            assertEquals(i, bound.get(i).get("sort"));
        }
        // Binding reaches the client through control method calls. Two are expected for this page,
        // where two panels receive attachments.
        assertEquals(2, plugin.v().getRequests("invokeControlMethod").size());
        // The page cache entry changeAttachments records the newly issued uids.
        assertTrue(plugin.v().getPageCache().get("changeAttachments").contains((String) bound.get(1).get("uid")));
        UploadListener listener = new UploadListener() { };
        registerAttachments(plugin.getView(), listener);
        // Panel B is reachable only through its container, so this shows that registration also
        // finds panels nested in containers.
        assertEquals(List.of(listener), panels[1].getUploadListeners());
    }

    @Test
    void newPageWithoutViewPermissionShowsPanelsEmpty() {
        PermissionServiceHelper.revoke(1L, BO, ATT_PERM);
        P plugin = newPage("open_copy_his_data_page");
        AttachmentPanel[] panels = panels(plugin.v());
        // Without view permission, the carried attachments are staged in the page cache instead of
        // being shown.
        setAttachmentsForNonTime(plugin.getView());
        assertTrue(panels[0].getAttachmentData().isEmpty());
        // Both of panel A's carried attachments are staged even though the panel itself stays
        // empty.
        assertEquals(2, staged(plugin.v(), A).size());
        // att() puts lastModified into every map, so its absence shows the cached entries drop
        // that key.
        assertFalse(plugin.v().getPageCache().get("changeAttachments").contains("lastModified"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void operationCarriesThePanelsAttachments() {
        P plugin = open(load(100));
        AttachmentPanel[] panels = panels(plugin.v());
        Map<String, Object> moved = att("rc-1-1", A), download = att("rc-1-2", B), temp = att("rc-1-3", B);
        // With originUrl set, the sent url is expected to be that originUrl rather than the bound
        // url.
        moved.put("originUrl", "/o/x1.txt");
        // The path parameter is encoded twice: %252F decodes to %2F and then to "/". The operation
        // is expected to send the fully decoded path "/b/x2.txt".
        download.put("url", "h/download.do?path=%252Fb%252Fx2.txt");
        // A temp-file download url is expected to be sent unchanged.
        temp.put("url", "h/tempfile/download.do?configKey=k");
        // The repeated rc-1-1 in panel A is expected to be dropped, leaving one entry for A.
        panels[0].bindData(List.of(moved, att("rc-1-1", A)));
        panels[1].bindData(List.of(download, temp));
        // The delete flag in the page cache must be copied into the operation's variables.
        plugin.v().getPageCache().put("attachDeleteFlag", "1");
        // The tool runs inside beforeDoOperation, so it writes onto the operation that the save is
        // raising. P.option() reads it back from there.
        plugin.before = args -> saveAttachmentInfoToOp(args, plugin.getView());
        plugin.v().invokeOperation("save");
        Map<String, List<Map<String, Object>>> sent = SerializationUtils.fromJsonString(plugin.option("opHisTempAttachments"), Map.class);
        assertEquals(List.of(1, "/o/x1.txt", "/b/x2.txt", temp.get("url")),
            List.of(sent.get(A).size(), sent.get(A).get(0).get("url"), sent.get(B).get(0).get("url"), sent.get(B).get(1).get("url")));
        assertEquals("1", plugin.option("attachDeleteFlag"));
    }

    @Test
    void removingACarriedAttachmentAndWritingBackTheRevise() {
        P plugin = newPage("open_copy_his_data_page", "fromPage", "revise");
        AttachmentPanel[] panels = panels(plugin.v());
        // Naming a count field lets remove() keep the model's attachment count in step.
        panels[0].setAttachmentCountField("attcount");
        newPageProcessAttachments(plugin.getView());
        String carried = (String) panels[0].getAttachmentData().get(0).get("uid");
        // rc-1-1 is the old uid, not one the new page issued, so remove() leaves the event alone.
        UploadEvent other = new UploadEvent(panels[0], new Object[]{new LinkedHashMap<>(Map.of("uid", "rc-1-1"))}, A);
        HisAttachmentTool.remove(other, plugin.getView(), plugin.getModel());
        assertFalse(other.isCancel(), "not carried");
        UploadEvent remove = new UploadEvent(panels[0], new Object[]{new LinkedHashMap<>(Map.of("uid", carried))}, A);
        HisAttachmentTool.remove(remove, plugin.getView(), plugin.getModel());
        // Removing an attachment the tool carried cancels the event, because the tool removes it
        // itself.
        assertTrue(remove.isCancel());
        // The count drops from the two carried into panel A to one.
        assertEquals(1, plugin.getModel().getValue("attcount"));
        assertEquals(1, staged(plugin.v(), A).size());
        List<Object> client = plugin.v().getRequests("invokeControlMethod");
        // The last client call must be removeAttachment on panel A for the new uid.
        assertTrue(client.get(client.size() - 1).toString().matches(A + " removeAttachment .*uid=" + carried + ".*"));
        AttachmentServiceHelper.addAttachment(BO, 100L, A, att("rc-1-1", A));
        AttachmentServiceHelper.addAttachment(BO, 100L, A, att("rc-1-2", A));
        // The event names the new uid, but rc-1-1 disappears from record 100 in the store. So the
        // revise write-back maps the new uid back to the carried attachment at that position.
        removeFromRevise(remove, plugin.getView(), plugin.getModel());
        assertEquals(List.of("rc-1-2"), uids(AttachmentServiceHelper.getAttachmentsByExport(BO, 100L)));
    }

    @Test
    void panelsAreDisabledAndKeptFreeOfRepeats() {
        P plugin = open(load(100));
        AttachmentPanel[] panels = panels(plugin.v());
        Map<String, Object> first = att("rc-1-1", A);
        panels[0].bindData(List.of(first, att("rc-1-2", A), att("rc-1-1", A)));
        panels[1].bindData(List.of(att("rc-1-3", B), att("rc-1-3", B)));
        // Within each panel, repeats are removed by uid and the first occurrence is kept. The true
        // argument also leaves panel B disabled.
        removeRepeatAttachments(plugin.getView(), true);
        // assertSame shows that the first map object itself survives, not a copy of it.
        assertSame(first, panels[0].getAttachmentData().get(0));
        assertEquals(List.of("rc-1-1", "rc-1-2"), uids(panels[0].getAttachmentData()));
        assertEquals(List.of("rc-1-3"), uids(panels[1].getAttachmentData()));
        assertEquals(false, plugin.v().isEnabled(B));
        FormView other = open(load(200)).v();
        panels(other);
        // On another page, both panels end up disabled, including B inside its container.
        hideAttachmentsBtn(other);
        assertEquals(List.of(false, false), List.of(other.isEnabled(A), other.isEnabled(B)));
        List<Map<String, Object>> list = new ArrayList<>(List.of(first, att("rc-1-2", A), att("rc-1-1", B)));
        // In a plain list, repeats are judged by uid alone: the rc-1-1 naming panel B is dropped
        // as a repeat of first. The list is changed in place, keeping the order of the survivors.
        removeRepeatAttachmentsForList(list);
        assertEquals(List.of(first, list.get(1)), list);
    }
}

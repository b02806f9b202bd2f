// Stand-in for the host platform's API: attachment store in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    // (formId, String.valueOf(pkId)) -> panel key -> attachments
    private static final Map<List<String>, Map<String, List<Map<String, Object>>>> STORE = new HashMap<>();

    // host setup
    public static void addAttachment(String formId, Object pkId, String attachKey, Map<String, Object> attachment) {
        STORE.computeIfAbsent(recordKey(formId, pkId), k -> new LinkedHashMap<>())
                .computeIfAbsent(attachKey, k -> new ArrayList<>())
                .add(new LinkedHashMap<>(attachment));
    }

    public static void clear() {
        STORE.clear();
    }

    /** Copies of the panel's stored attachments, each naming its panel under "fattachmentpanel". */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<Map<String, Object>>> panels = STORE.get(recordKey(formId, pkId));
        if (panels != null && panels.get(attachKey) != null) {
            for (Map<String, Object> attachment : panels.get(attachKey)) {
                Map<String, Object> copy = new LinkedHashMap<>(attachment);
                copy.put("fattachmentpanel", attachKey);
                result.add(copy);
            }
        }
        return result;
    }

    public static List<Map<String, Object>> getAttachmentsByExport(String formId, Object pkId) {
        List<Map<String, Object>> result = new ArrayList<>();
        STORE.getOrDefault(recordKey(formId, pkId), Map.of()).keySet()
                .forEach(panel -> result.addAll(getAttachments(formId, pkId, panel)));
        return result;
    }

    // removes the attachment with that uid from every panel of the record
    public static void remove(String formId, Object pkId, String uid) {
        Map<String, List<Map<String, Object>>> panels = STORE.get(recordKey(formId, pkId));
        if (panels != null) {
            for (List<Map<String, Object>> attachments : panels.values()) {
                attachments.removeIf(a -> uid != null && uid.equals(a.get("uid")));
            }
        }
    }

    private static List<String> recordKey(String formId, Object pkId) {
        return List.of(String.valueOf(formId), String.valueOf(pkId));
    }
}

// Stand-in for the host platform's API: form metadata registry in memory.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private static final Map<String, FormMetadata> BY_NUMBER = new HashMap<>();

    // host setup
    public static void register(String formNumber, FormMetadata meta) {
        BY_NUMBER.put(formNumber, meta);
    }

    public static void clear() {
        BY_NUMBER.clear();
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        FormMetadata meta = BY_NUMBER.get(number);
        return meta == null ? null : meta.getId();
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        for (FormMetadata meta : BY_NUMBER.values()) {
            if (id.equals(meta.getId())) {
                return meta;
            }
        }
        return null;
    }
}

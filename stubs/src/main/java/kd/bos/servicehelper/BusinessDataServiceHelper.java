// Stand-in for the host platform's API: the in-memory data store, per entity, and loading from it.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The whole stored object, references included; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = rows(entityName).get(String.valueOf(pk));
        return stored == null ? null : copy(stored, true);
    }

    /** Stored objects that meet every filter, ordered by one field ("f" or "f desc"), at most top (top <= 0: all). */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int top) {
        Stream<DynamicObject> found = rows(entityName).values().stream()
            .filter(row -> filters == null || Stream.of(filters).allMatch(filter -> filter == null || filter.test(row)));
        if (orderBy != null && !orderBy.isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(
                row -> (Comparable<Object>) row.get(order[0]), Comparator.nullsLast(Comparator.naturalOrder()));
            found = found.sorted(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        if (top > 0) {
            found = found.limit(top);
        }
        return found.map(row -> copy(row, true)).toArray(DynamicObject[]::new);
    }

    /** Saves copies of the objects, giving each its entity's next id when it has none. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String entityName = object.getDataEntityType().getName();
            if (object.getLong("id") == 0L) {
                // A new id here is one more than the largest id stored for that entity: stored ids
                // 3 and 7 give 8, and an empty entity gives 1. The platform takes new ids from its
                // own id service instead.
                object.set("id", rows(entityName).keySet().stream().mapToLong(Long::parseLong).max().orElse(0L) + 1);
            }
            rows(entityName).put(String.valueOf(object.getPkValue()), copy(object, true));
            object.getDataEntityState().setFromDatabase(true);
        }
    }

    public static void clear() {
        STORE.clear();
    }

    private static Map<String, DynamicObject> rows(String entityName) {
        return STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    private static DynamicObject copy(DynamicObject source, boolean fromDatabase) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject target = new DynamicObject(type);
        for (String name : type.getProperties().keySet()) {
            Object value = source.get(name);
            target.set(name, value instanceof DynamicObject ? copy((DynamicObject) value, fromDatabase) : value);
        }
        target.getDataEntityState().setFromDatabase(fromDatabase);
        return target;
    }
}

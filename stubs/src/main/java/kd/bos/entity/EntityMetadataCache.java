// Stand-in for the host platform's API: the entity types declared in the designer, and app info.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    /** Host setup: declares an entity type, as the designer would. */
    public static void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    public static DynamicObjectType getDataEntityType(String entityNumber) {
        DynamicObjectType type = TYPES.get(entityNumber);
        if (type == null) {
            throw new IllegalStateException("entity type not declared: " + entityNumber);
        }
        return type;
    }

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }

    public static void clear() {
        TYPES.clear();
    }

    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

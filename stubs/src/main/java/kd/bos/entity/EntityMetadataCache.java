// Stand-in for the host platform's API: the entity types declared in the designer or installed with an app, and app info.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;

/**
 * Types come from register or, on first request, from the classpath file metadata/<number>.json,
 * and stay cached until clear; a missing file throws IllegalStateException, and fields of kind
 * boolean, combo or other become BooleanProp, ComboProp with no items, or DynamicProperty;
 * getAppInfo does no lookup.
 */
public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    /** Host setup: declares an entity type, as the designer would. */
    public static void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    /** A declared type, else the one an installed app ships as its schema file metadata/<number>.json. */
    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::load);
    }

    private static DynamicObjectType load(String entityNumber) {
        String file = "metadata/" + entityNumber + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new IllegalStateException("entity type not declared: " + entityNumber);
            }
            JsonNode schema = new ObjectMapper().readTree(in);
            DynamicObjectType type = new DynamicObjectType(entityNumber).setAppId(schema.get("appId").asText());
            for (JsonNode field : schema.get("fields")) {
                String name = field.get("name").asText();
                String kind = field.get("kind").asText();
                type.addProperty("boolean".equals(kind) ? new BooleanProp(name, field.get("displayName").asText())
                    : "combo".equals(kind) ? new ComboProp(name, name, new ArrayList<>()) : new DynamicProperty(name, name));
            }
            return type;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

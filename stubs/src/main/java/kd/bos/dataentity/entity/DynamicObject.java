// Stand-in for the host platform's API: a data object keeping its values by property name.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keeps values in a map seeded from each property's default at construction; getLong, getString
 * and getBoolean read through get, so a dotted name such as "org.id" follows a held DynamicObject,
 * and a missing value gives 0, null or false.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getProperties().values().forEach(property -> values.put(property.getName(), property.getDefaultValue()));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** "a.b" follows the referenced object held under "a". */
    public Object get(String prop) {
        int dot = prop.indexOf('.');
        if (dot < 0) {
            return values.get(prop);
        }
        Object ref = values.get(prop.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(prop.substring(dot + 1)) : null;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public String getString(String prop) {
        Object value = get(prop);
        return value == null ? null : value.toString();
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}

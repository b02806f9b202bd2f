// Stand-in for the host platform's API: an entity type with a name, an app id and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String appId;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    /** Every type has the primary key property "id". */
    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", "id"));
    }

    public DynamicObjectType addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
        return this;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    public DynamicObjectType setAppId(String appId) {
        this.appId = appId;
        return this;
    }
}

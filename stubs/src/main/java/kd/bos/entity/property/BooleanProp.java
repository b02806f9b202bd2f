// Stand-in for the host platform's API: a checkbox property; a new object starts with false.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, String displayName) {
        super(name, displayName);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}

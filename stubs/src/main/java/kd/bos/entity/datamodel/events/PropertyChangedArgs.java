// Stand-in for the host platform's API: a field's value changed.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

    private final IDataEntityProperty property;

    public PropertyChangedArgs(IDataEntityProperty property, Object oldValue, Object newValue) {
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}

// Stand-in for the host platform's API: a form's data model over one data object; a change is told to the plugins.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

public class BillModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final List<IFormPlugin> listeners = new ArrayList<>();
    private boolean dataChanged;

    public BillModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void addDataModelChangeListener(IFormPlugin plugin) {
        listeners.add(plugin);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    @Override
    public Object getValue(String prop) {
        return dataEntity.get(prop);
    }

    @Override
    public void setValue(String prop, Object value) {
        Object old = dataEntity.get(prop);
        dataEntity.set(prop, value);
        if (Objects.equals(old, value)) {
            return;
        }
        dataChanged = true;
        DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(prop);
        PropertyChangedArgs args = new PropertyChangedArgs(property == null ? new DynamicProperty(prop, prop) : property, old, value);
        new ArrayList<>(listeners).forEach(plugin -> plugin.propertyChanged(args));
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}

// Stand-in for the host platform's API: the data a form shows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    IDataEntityType getDataEntityType();

    Object getValue(String prop);

    void setValue(String prop, Object value);

    void setDataChanged(boolean changed);
}

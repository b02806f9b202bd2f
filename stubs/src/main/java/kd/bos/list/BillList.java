// Stand-in for the host platform's API: the grid of a list, over its entity.
package kd.bos.list;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final ListModel listModel;

    public BillList(String key, IDataEntityType entityType) {
        super(key);
        this.listModel = new ListModel(entityType);
    }

    public ListModel getListModel() {
        return listModel;
    }

    public static class ListModel {
        private final IDataEntityType dataEntityType;

        ListModel(IDataEntityType dataEntityType) {
            this.dataEntityType = dataEntityType;
        }

        public IDataEntityType getDataEntityType() {
            return dataEntityType;
        }
    }
}

// Stand-in for the host platform's API: a list view over a bill entity, with its selected rows and columns.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListColumn> showListColumns = new ArrayList<>();

    public ListView(ListShowParameter showParameter, IDataModel model) {
        super(showParameter, model);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public List<ListColumn> getShowListColumns() {
        return showListColumns;
    }

    /** Host side: formats one cell of a column through the list plugins. */
    public Object packageData(String columnKey, Object value) {
        PackageDataEvent event = new PackageDataEvent(new ColumnDesc(columnKey), value);
        plugins.stream().filter(plugin -> plugin instanceof AbstractListPlugin)
            .forEach(plugin -> ((AbstractListPlugin) plugin).packageData(event));
        return event.getFormatValue();
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    @Override
    protected List<Object> getOperationPks() {
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }
}

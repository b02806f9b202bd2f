// Stand-in for the host platform's API: queries of selected fields from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** The first matching row with only the selected fields ("a,b"); null when no row matches. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, filters, null, 1);
        if (rows.length == 0) {
            return null;
        }
        List<String> fields = fields(selectFields);
        DynamicObjectType type = new DynamicObjectType(entityName);
        fields.forEach(field -> type.addProperty(new DynamicProperty(field, field)));
        DynamicObject result = new DynamicObject(type);
        fields.forEach(field -> result.set(field, rows[0].get(field)));
        result.getDataEntityState().setFromDatabase(true);
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        List<String> fields = fields(selectFields);
        List<Row> rows = Arrays.stream(BusinessDataServiceHelper.load(entityName, filters, orderBy, top)).map(row -> {
            Map<String, Object> values = new LinkedHashMap<>();
            fields.forEach(field -> values.put(field, row.get(field)));
            return (Row) new MapRow(values);
        }).collect(Collectors.toList());
        return new ListDataSet(rows);
    }

    private static List<String> fields(String selectFields) {
        return Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
    }

    private static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field);
        }

        @Override
        public Date getDate(String field) {
            return (Date) values.get(field);
        }
    }

    private static class ListDataSet implements DataSet {
        private final List<Row> rows;

        ListDataSet(List<Row> rows) {
            this.rows = rows;
        }

        @Override
        public Iterator<Row> iterator() {
            return rows.iterator();
        }

        /**
         * close does nothing here, since the rows are only a list in memory, whereas a platform
         * DataSet releases what it holds when it is closed.
         */
        @Override
        public void close() {
        }
    }
}

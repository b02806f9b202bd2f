/*
 * Reads and builds data objects of one entity through the platform's data services: whole objects
 * by primary key, selected fields of the first matching row, and ordered, limited row sets.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The whole stored object, references included; null when there is none. */
    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    /** Whole stored objects meeting every filter. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, filters, null, 0);
    }

    /** Only the selected fields ("a,b") of the row with this primary key; null when there is none. */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** Only the selected fields of the first row meeting every filter; null when there is none. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}

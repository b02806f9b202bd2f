/*
 * Reads stored history-model values by primary key: the enable value of each record as text.
 */
package kd.hr.hbp.business.domain.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

public class HisLineTimeDao implements HisFieldNameConstants {

    private static final HisLineTimeDao INSTANCE = new HisLineTimeDao();

    public static HisLineTimeDao getInstance() {
        return INSTANCE;
    }

    /** Given pk → stored enable as text; a pk with no stored row is left out. */
    public Map<Object, String> queryEnables(String entityNumber, Set<Object> pks) {
        Map<String, String> byId = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{new QFilter(ID, "in", pks)})) {
            byId.put(String.valueOf(row.getPkValue()), row.getString(ENABLE));
        }
        Map<Object, String> result = new HashMap<>();
        pks.stream().filter(pk -> byId.containsKey(String.valueOf(pk))).forEach(pk -> result.put(pk, byId.get(String.valueOf(pk))));
        return result;
    }
}

/*
 * Timeline helpers over stored data: a logic key's value as text, the filter on a record's
 * logic-key values, the other stored rows with those values, the maximum effective end date
 * (2999-12-31) and the display names of startdate and enddate.
 */
package kd.hr.hbp.business.service.timeline.util;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TimeLineServiceUtil {

    /** A referenced object's id, else the value; "" for null or 0. */
    public static String getLogicKeyValToString(DynamicObject dataEntity, String logicKey) {
        Object value = logicKeyVal(dataEntity, logicKey);
        return value == null || (value instanceof Number && ((Number) value).longValue() == 0L) ? "" : value.toString();
    }

    /** Rows whose every logic key has the record's value. */
    public static QFilter getQueryTimelineQFilter(DynamicObject dataEntity, Set<String> logicKeys) {
        QFilter filter = null;
        for (String logicKey : logicKeys) {
            QFilter keyFilter = new QFilter(logicKey, "=", logicKeyVal(dataEntity, logicKey));
            filter = filter == null ? keyFilter : filter.and(keyFilter);
        }
        return filter;
    }

    /** The stored rows with the record's logic-key values, the record itself left out. */
    public static List<DynamicObject> getTimeLineDataList(DynamicObject dataEntity, Set<String> logicKeys) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(dataEntity.getDataEntityType().getName());
        return Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{getQueryTimelineQFilter(dataEntity, logicKeys),
                new QFilter("id", "!=", dataEntity.getLong("id"))})).collect(Collectors.toList());
    }

    public static boolean isExistTimelineData(DynamicObject dataEntity, Set<String> logicKeys) {
        return !getTimeLineDataList(dataEntity, logicKeys).isEmpty();
    }

    public static Date getMaxEffEndDate() {
        return new GregorianCalendar(2999, 11, 31).getTime();
    }

    public static Map<String, String> getStartDateAndEndDateDisplayName(IDataEntityType dataEntityType) {
        Map<String, String> names = new HashMap<>();
        for (String key : new String[]{"startdate", "enddate"}) {
            IDataEntityProperty property = dataEntityType.getProperties().get(key);
            names.put(key, property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName().getLocaleValue() : key);
        }
        return names;
    }

    private static Object logicKeyVal(DynamicObject dataEntity, String logicKey) {
        Object value = dataEntity.get(logicKey);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}

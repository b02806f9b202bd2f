/*
 * Works out how taking a version into effect from its startdate changes the other versions of its
 * business object: the version before it ends the day before (cut or extended), and a version
 * starting on the same day is replaced. The changes are returned as JSON text, one entry per
 * version with its old and new dates; null when no other version changes.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisVersionCalcTipsServiceNew implements HisFieldNameConstants {

    private static final HisVersionCalcTipsServiceNew INSTANCE = new HisVersionCalcTipsServiceNew();

    public static HisVersionCalcTipsServiceNew getInstance() {
        return INSTANCE;
    }

    /**
     * E.g. versions 2024-01-01..2999-12-31 and a row starting 2024-06-01: the first is cut to end
     * 2024-05-31, so the tips name it with both ranges. The business object's own row (id = boid)
     * and the row itself are not versions to change.
     */
    public String calcTipsVo(DynamicObject dataEntity) {
        Date start = dataEntity.getDate(STARTDATE);
        long boId = dataEntity.getLong(BOID);
        if (start == null || boId == 0L) {
            return null;
        }
        start = HRDateTimeUtils.truncateDate(start);
        DynamicObject[] versions = new HRBaseServiceHelper(dataEntity.getDataEntityType().getName()).loadDynamicObjectArray(new QFilter[]{
            new QFilter(BOID, "=", boId), new QFilter(ID, "!=", boId), new QFilter(ID, "!=", dataEntity.getPkValue())});
        List<Map<String, Object>> changes = new ArrayList<>();
        DynamicObject previous = null;
        for (DynamicObject version : versions) {
            Date versionStart = version.getDate(STARTDATE);
            if (start.equals(versionStart)) {
                changes.add(change(version, null, null));
            } else if (versionStart != null && versionStart.before(start)
                    && (previous == null || versionStart.after(previous.getDate(STARTDATE)))) {
                previous = version;
            }
        }
        Date previousEnd = HRDateTimeUtils.addDay(start, -1L);
        if (previous != null && !previousEnd.equals(previous.getDate(ENDDATE))) {
            changes.add(change(previous, previous.getDate(STARTDATE), previousEnd));
        }
        return changes.isEmpty() ? null : SerializationUtils.toJsonString(changes);
    }

    private static Map<String, Object> change(DynamicObject version, Date newStart, Date newEnd) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("id", version.getPkValue());
        change.put("oldStartDate", text(version.getDate(STARTDATE)));
        change.put("oldEndDate", text(version.getDate(ENDDATE)));
        change.put("newStartDate", text(newStart));
        change.put("newEndDate", text(newEnd));
        return change;
    }

    private static String text(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}

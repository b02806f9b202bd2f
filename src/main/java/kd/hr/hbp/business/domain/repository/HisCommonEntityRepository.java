/*
 * Queries of history-model data shared by the pages: the business objects that still have a
 * version to come (starting after a date, or after a given row's startdate), and the business
 * objects' own rows.
 */
package kd.hr.hbp.business.domain.repository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

public class HisCommonEntityRepository implements HisFieldNameConstants {

    /** The boids among boIds that have a version starting after the date. */
    public static Set<Long> getAllToBeEffectBoIdByBoId(HRBaseServiceHelper helper, Collection<Long> boIds, Date date) {
        Set<Long> result = new HashSet<>();
        Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{new QFilter(BOID, "in", boIds), new QFilter(STARTDATE, ">", date)}))
                .forEach(version -> result.add(version.getLong(BOID)));
        return result;
    }

    /** The boids of the rows that have a version starting after that row's startdate. */
    public static Set<Long> getAllToBeEffectBoIdByBoId(HRBaseServiceHelper helper, DynamicObject[] dataEntities) {
        Set<Long> result = new HashSet<>();
        Arrays.stream(dataEntities).filter(row -> row.getDate(STARTDATE) != null)
                .filter(row -> helper.loadDynamicObjectArray(new QFilter[]{new QFilter(BOID, "=", row.getLong(BOID)),
                        new QFilter(STARTDATE, ">", row.getDate(STARTDATE))}).length > 0)
                .forEach(row -> result.add(row.getLong(BOID)));
        return result;
    }

    /** The business objects' own rows (id in boIds), which mirror their current versions. */
    public static DynamicObject[] queryCurrentDataForEffDate(HRBaseServiceHelper helper, Set<Long> boIds) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter(ID, "in", boIds)});
    }
}

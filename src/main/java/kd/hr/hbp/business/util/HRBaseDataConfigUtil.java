/*
 * Reads the stored base-data settings of an entity (entity hbp_basedataconfig, one row per
 * entitynumber).
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDataConfigUtil {

    /** Whether the entity's data needs audit; false when the entity has no setting. */
    public static boolean getAudit(String entityNumber) {
        DynamicObject config = new HRBaseServiceHelper("hbp_basedataconfig")
                .queryOriginalOne("needaudit", new QFilter("entitynumber", "=", entityNumber).toArray());
        return config != null && config.getBoolean("needaudit");
    }
}

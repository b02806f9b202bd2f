/*
 * Copies a data object's values into another object of the same entity.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every property of the source's type, the primary key "id" included. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (String name : source.getDynamicObjectType().getProperties().keySet()) {
            target.set(name, source.get(name));
        }
    }
}

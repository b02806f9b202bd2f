/*
 * Field names of the history model: the business object's row (id = boid) mirrors its current
 * version; version rows carry boid and the range startdate..enddate; enable "10" = not yet enabled.
 */
package kd.hr.hbp.common.constants.newhismodel;

public interface HisFieldNameConstants {

    String ID = "id";

    String BOID = "boid";

    String STARTDATE = "startdate";

    String ENDDATE = "enddate";

    String ENABLE = "enable";
}

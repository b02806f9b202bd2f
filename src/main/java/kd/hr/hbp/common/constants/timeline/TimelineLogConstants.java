/*
 * Constants of the timeline log lists; none is needed yet.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineLogConstants {
}

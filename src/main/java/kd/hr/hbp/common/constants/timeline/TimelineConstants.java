/*
 * Constants of the timeline form processors; none is needed yet.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineConstants {
}

/*
 * The time-range models of a timeline entity: whether the ranges of one logic key may leave gaps
 * and whether they may overlap.
 */
package kd.hr.hbp.common.constants.timeline;

public enum TimelineModelTypeEnum {
    /** 不间断无重叠：ranges follow each other without gap or overlap. */
    NOINTERRUPTION_NOOVERLAP,
    /** 可间断无重叠：gaps allowed, overlaps not. */
    INTERRUPTION_NOOVERLAP,
    /** 可间断可重叠：overlaps allowed, nothing is ever cut. */
    INTERRUPTION_OVERLAP
}

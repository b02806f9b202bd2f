/*
 * System constants of the history model.
 */
package kd.hr.hbp.common.constants.newhismodel;

public interface HisSysConstants {
}

/*
 * Constants of the disable operation on history-model data.
 */
package kd.hr.hbp.common.constants.newhismodel;

public interface HisDisableOperateConstants {
}

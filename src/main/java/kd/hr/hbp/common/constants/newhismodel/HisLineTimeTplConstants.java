/*
 * Constants of the history-model (line-time) page templates.
 */
package kd.hr.hbp.common.constants.newhismodel;

public interface HisLineTimeTplConstants {
}

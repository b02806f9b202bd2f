/*
 * An entity's timeline configuration: its model type and its logic-key fields, in configured order.
 */
package kd.hr.hbp.business.service.timeline.dao;

import java.util.Set;

import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

public class TimelineEntityConf {

    private final TimelineModelTypeEnum modelTypeEnum;
    private final Set<String> logicKey;

    public TimelineEntityConf(TimelineModelTypeEnum modelTypeEnum, Set<String> logicKey) {
        this.modelTypeEnum = modelTypeEnum;
        this.logicKey = logicKey;
    }

    public TimelineModelTypeEnum getModelTypeEnum() {
        return modelTypeEnum;
    }

    public Set<String> getLogicKey() {
        return logicKey;
    }
}

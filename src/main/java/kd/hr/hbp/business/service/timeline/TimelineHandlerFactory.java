/*
 * Gives the timeline handler for an entity, working under the entity's configured model type.
 */
package kd.hr.hbp.business.service.timeline;

import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;

public class TimelineHandlerFactory {

    public static ITimelineHandler getTimelineHandler(String entityNumber, TimelineEntityConf entityConfig) {
        return new TimelineHandler(entityNumber, entityConfig.getModelTypeEnum());
    }
}

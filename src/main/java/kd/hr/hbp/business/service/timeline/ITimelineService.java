/*
 * Answers an entity's timeline configuration; null when the entity is not configured.
 */
package kd.hr.hbp.business.service.timeline;

import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;

public interface ITimelineService {

    TimelineEntityConf getEntityConfig(String entityNumber);
}

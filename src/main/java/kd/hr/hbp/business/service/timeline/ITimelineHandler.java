/*
 * Computes, without writing anything, how adding, revising or deleting one timeline record would
 * change the other stored ranges of its logic key (timelineDataList), or why it cannot be done.
 * Every caller previews and passes preview true.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;

public interface ITimelineHandler {

    TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDataList, boolean preview);

    TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDataList, boolean preview);

    TimelineHandlerResult delete(long id, List<DynamicObject> timelineDataList, boolean preview);
}

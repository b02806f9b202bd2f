/*
 * The timeline handler: ranges are whole days, start and end included. add/modify: a range needs
 * both dates and a start not after its end; under the two no-overlap models every other row of the
 * key that overlaps it is deleted when fully covered, else cut (a row spanning it on both sides is
 * split in two). delete: the id must be stored; under NOINTERRUPTION_NOOVERLAP the previous row's
 * end moves to the next row's start - 1, or to the deleted row's end when there is no next row.
 * Nothing is written: the result tells what would change.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class TimelineHandler implements ITimelineHandler {

    private final String entityNumber;
    private final TimelineModelTypeEnum modelType;

    public TimelineHandler(String entityNumber, TimelineModelTypeEnum modelType) {
        this.entityNumber = entityNumber;
        this.modelType = modelType;
    }

    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDataList, boolean preview) {
        return cutOthers(data, timelineDataList);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDataList, boolean preview) {
        long id = data.getLong("id");
        return cutOthers(data, timelineDataList.stream().filter(row -> row.getLong("id") != id).collect(Collectors.toList()));
    }

    @Override
    public TimelineHandlerResult delete(long id, List<DynamicObject> timelineDataList, boolean preview) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObject deleted = new HRBaseServiceHelper(entityNumber).loadSingle(id);
        if (deleted == null) {
            result.getErrorMsgList().add(ResManager.loadKDString("要删除的数据不存在。", "TimelineHandler_2", "hrmp-hbp-business"));
            return result;
        }
        if (modelType != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
            return result;
        }
        DynamicObject previous = null;
        DynamicObject next = null;
        for (DynamicObject row : timelineDataList) {
            if (row.getDate("enddate").before(deleted.getDate("startdate"))
                    && (previous == null || row.getDate("enddate").after(previous.getDate("enddate")))) {
                previous = row;
            }
            if (row.getDate("startdate").after(deleted.getDate("enddate"))
                    && (next == null || row.getDate("startdate").before(next.getDate("startdate")))) {
                next = row;
            }
        }
        if (previous != null) {
            previous.set("enddate", next == null ? deleted.getDate("enddate") : HRDateTimeUtils.addDay(next.getDate("startdate"), -1L));
            result.getChangeDataList().add(previous);
        }
        return result;
    }

    private TimelineHandlerResult cutOthers(DynamicObject data, List<DynamicObject> others) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        Date start = data.getDate("startdate");
        Date end = data.getDate("enddate");
        if (start == null || end == null) {
            result.getErrorMsgList().add(ResManager.loadKDString("开始日期和结束日期不能为空。", "TimelineHandler_0", "hrmp-hbp-business"));
            return result;
        }
        if (start.after(end)) {
            result.getErrorMsgList().add(ResManager.loadKDString("开始日期不能晚于结束日期。", "TimelineHandler_1", "hrmp-hbp-business"));
            return result;
        }
        if (modelType == TimelineModelTypeEnum.INTERRUPTION_OVERLAP) {
            return result;
        }
        for (DynamicObject row : others) {
            Date rowStart = row.getDate("startdate");
            Date rowEnd = row.getDate("enddate");
            if (rowStart.after(end) || rowEnd.before(start)) {
                continue;
            }
            if (!rowStart.before(start) && !rowEnd.after(end)) {
                result.getDeleteDataList().add(row);
                continue;
            }
            DynamicObject later = row;
            if (rowStart.before(start)) {
                row.set("enddate", HRDateTimeUtils.addDay(start, -1L));
                result.getChangeDataList().add(row);
                // The part after the new range, if any, becomes a new row.
                later = new DynamicObject(row.getDynamicObjectType());
                HRDynamicObjectUtils.copy(row, later);
                later.set("id", 0L);
            }
            if (rowEnd.after(end)) {
                later.set("startdate", HRDateTimeUtils.addDay(end, 1L));
                later.set("enddate", rowEnd);
                result.getChangeDataList().add(later);
            }
        }
        return result;
    }
}

/*
 * What a timeline handler computed: error messages, or the other rows of the logic key that would be
 * deleted and those whose range would change (with the new dates set; a row without id is the later
 * piece split off a row that spans the new range).
 */
package kd.hr.hbp.business.domain.model.timeline;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TimelineHandlerResult {

    private final List<String> errorMsgList = new ArrayList<>();
    private final List<DynamicObject> deleteDataList = new ArrayList<>();
    private final List<DynamicObject> changeDataList = new ArrayList<>();

    public boolean hasError() {
        return !errorMsgList.isEmpty();
    }

    public boolean hasDataChanged() {
        return !deleteDataList.isEmpty() || !changeDataList.isEmpty();
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public List<DynamicObject> getDeleteDataList() {
        return deleteDataList;
    }

    public List<DynamicObject> getChangeDataList() {
        return changeDataList;
    }
}

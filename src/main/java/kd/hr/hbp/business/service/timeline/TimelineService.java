/*
 * Reads timeline configurations from the stored rows of hbp_timelineconf: entitynumber, modeltype
 * (a TimelineModelTypeEnum constant's name) and logickey (comma-separated field keys, order kept).
 * An entity without a row, a model type or a logic key is not configured: null.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class TimelineService implements ITimelineService {

    private static final TimelineService INSTANCE = new TimelineService();

    public static TimelineService getInstance() {
        return INSTANCE;
    }

    @Override
    public TimelineEntityConf getEntityConfig(String entityNumber) {
        DynamicObject conf = new HRBaseServiceHelper("hbp_timelineconf").queryOriginalOne("modeltype,logickey",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
        if (conf == null || HRStringUtils.isEmpty(conf.getString("modeltype"))) {
            return null;
        }
        Set<String> logicKey = Stream.of(StringUtils.defaultString(conf.getString("logickey")).split(","))
                .map(String::trim).filter(HRStringUtils::isNotEmpty).collect(Collectors.toCollection(LinkedHashSet::new));
        return logicKey.isEmpty() ? null
                : new TimelineEntityConf(TimelineModelTypeEnum.valueOf(conf.getString("modeltype")), logicKey);
    }
}

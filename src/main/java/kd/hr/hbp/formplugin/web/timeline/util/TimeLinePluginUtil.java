/*
 * Static helpers shared by timeline form plugins: today's date with the time removed, a lookup of
 * an entity's timeline configuration, and two checks meant to run in beforeDoOperation. The checks
 * show a tip and cancel the operation when the configuration has no logic-key fields, or when a
 * logic-key field on the form has no value. Each check returns true when it cancelled, so the
 * caller can stop its own processing.
 */
package kd.hr.hbp.formplugin.web.timeline.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.business.service.timeline.ITimelineService;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 基础资料控件中通用的方法抽象
 */
public class TimeLinePluginUtil {

    /**
     * 获取当天日期（去除时分秒）
     */
    public static Date getTodayDate() {
        // 获取当前时间
        Calendar calendar = Calendar.getInstance();
        // Passes the current time to HRDateTimeUtils.truncateDate to drop the time-of-day part.
        return HRDateTimeUtils.truncateDate(calendar.getTime());
    }

    /**
     * 获取实体配置信息
     */
    public static TimelineEntityConf getEntityConfig(String entityNumber) {
        ITimelineService iTimeLineService = TimelineService.getInstance();
        TimelineEntityConf entityConfig = iTimeLineService.getEntityConfig(entityNumber);
        // A missing configuration is raised as a business exception rather than returned as null,
        // so callers never receive null from this method.
        if (entityConfig == null) {
             throw new KDBizException(ResManager.loadKDString("当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。", "TimeLinePluginUtil_1", "hrmp-hbp-formplugin", new Object[0]));
        }
        return entityConfig;
    }

    /**
     * 无实体配置逻辑主键字段
     */
    public static boolean hasNoEntityConfig(TimelineEntityConf entityConfig, BeforeDoOperationEventArgs args, IFormView view) {
        // A null config, a null logic-key set and an empty set are all handled the same way: a tip
        // is shown and the operation is cancelled.
        if (entityConfig == null || entityConfig.getLogicKey() == null || entityConfig.getLogicKey().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。", "TimeLinePluginUtil_1", "hrmp-hbp-formplugin", new Object[0]));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 逻辑主键字段值为空
     */
    public static boolean logicKeyValIsNull(TimelineEntityConf entityConfig, BeforeDoOperationEventArgs args, IFormView view) {
        // Expects a config that has already passed hasNoEntityConfig, since the logic-key set is
        // iterated directly without a null check.
        for (String logicKey : entityConfig.getLogicKey()) {
            Object value = view.getModel().getValue(logicKey);
            // A value counts as empty when it is null, a Long equal to 0, or an empty string. The
            // first empty field shows the tip, cancels the operation and ends the loop.
            if (value == null || (value instanceof Long && (Long)value == 0) ||
                (value instanceof String && HRStringUtils.isEmpty((String)value))) {
                view.showTipNotification(ResManager.loadKDString("逻辑主键字段值不能为空。", "TimeLinePluginUtil_2", "hrmp-hbp-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }
}

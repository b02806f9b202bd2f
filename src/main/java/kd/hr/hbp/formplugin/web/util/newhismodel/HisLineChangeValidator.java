/*
 * Decides whether a version-change operation on a page opened with fromPage "fromHisAction" may go
 * ahead. The first run checks whether dependent fields changed, and if so caches "confirmShow" and
 * opens a confirmation page. The next run, after the user confirms, consumes that flag and checks
 * the user's data permission on the record instead.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcTipsServiceNew;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 变更版本的一些验证类
 */
public class HisLineChangeValidator implements HisLineTimeTplConstants {

    /**
     * These are the view, model and plugin the validator works on, all supplied once through the
     * constructor.
     */
    IFormPlugin plugin;
    IFormView view;
    IDataModel model;

    public HisLineChangeValidator(IFormView view, IDataModel model, IFormPlugin plugin) {
        this.model = model;
        this.view = view;
        this.plugin = plugin;
    }


    /**
     * 变更版本操作执行前的校验
     *
     * @param operation 操作标识
     * @return 不通过会拦截后面的操作
     */
    public boolean validateVersionChange(String operation) {
        String entityNumber = model.getDataEntityType().getName();
        // The record id checked for permission comes from the "boid" custom parameter, not from
        // the model.
        Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(
                view.getFormShowParameter().getCustomParams(), "boid");
        String fromPage = (String) view.getFormShowParameter().getCustomParam("fromPage");
        // 仅处理从历史操作打开的页面
        if (!HRStringUtils.equals("fromHisAction", fromPage)) {
            return true;
        }

        // 已标记跳过校验
        String skipValidate = view.getPageCache().get("skipValidateVersionChange");
        // A cached "1" under "skipValidateVersionChange" turns off every check for this page.
        if (HRStringUtils.equals(skipValidate, "1")) {
            return true;
        }

        // 已弹出过确认页面，校验数据权限
        String confirmSaveShow = view.getPageCache().get("confirmShow");
        if (HRStringUtils.equals(confirmSaveShow, "1")) {
            // The flag is removed first, so a later operation goes through the tip calculation
            // again.
            view.getPageCache().remove("confirmShow");
            String appId = EntityMetadataCache.getAppInfo(model.getDataEntityType().getAppId()).getId();
            String permItem;
            // 如果是变更版本的保存操作要验证保存权限
            if (HRStringUtils.equals(operation, "save")) {
                permItem = "4715a0df000000ac";
                // 如果是计算并变更操作需要尝试变更计算权限
            } else if (HRStringUtils.equals(operation, "confirmchange")) {
                permItem = "4730fc9f000030ae";
            } else {
                // 如果是调整操作，要验证调整操作的权限
                permItem = "47162f66000000ac";
            }
            // The data-rule check is limited to the single record given by boid.
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", new Object[]{boId})};
            boolean hasRight = PermissionServiceHelper.matchDataRule(RequestContext.get().getCurrUserId(), appId,
                    entityNumber, permItem, qFilters);
            if (!hasRight) {
                String cancelMsg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
                        "HisLineChangeValidator_11", "hrmp-hbp-formplugin", new Object[0]);
                view.showTipNotification(cancelMsg);
                return false;
            }
            // 如果有权限，放过后面的拦截
            return true;
        }

        // A save that is not returning from the confirmation page needs no tip check.
        if (HRStringUtils.equals(operation, "save")) {
            return true;
        }

        Boolean skipHisVersionChangeTips = (Boolean) view.getFormShowParameter().getCustomParam("skipHisVersionChangeTips");
        if (skipHisVersionChangeTips != null && skipHisVersionChangeTips) {
            return true;
        }

        // 如果有依赖的字段发生了变化，需要弹出影响确认页面
        String result = HisVersionCalcTipsServiceNew.getInstance().calcTipsVo(model.getDataEntity());
        // A non-null tips result blocks the operation and opens the confirmation page. The cached
        // flag makes the retry take the permission branch above.
        if (result != null) {
            view.getPageCache().put("confirmShow", "1");
            HisShowFormHandler.getInstance().openConfirmOpTipsNew(view, operation, plugin, result);
            return false;
        }
        return true;
    }


}

/*
 * List plugin for the per-record timeline log view. Before the form opens, it builds the title
 * from the passed caption. It also cancels the open when the current user lacks view permission on
 * the entity named by the formId parameter. The opener sets the custom parameters caption, appId,
 * formId and pkId; this plugin reads them here and forwards them when viewdetails opens the
 * hbp_timelinelogdetail modal for the selected row. While rows are packaged, opname is shown as a
 * localized add, delete or modify label. The oplogickey column gets a readable logic-key text,
 * built once from the record and then cached in the logicKeyName parameter.
 */
package kd.hr.hbp.formplugin.web.timeline.log;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * description: 时间线详情
 */
public class TimelineLogDetailList extends HRDataBaseList implements TimelineLogConstants {
    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        FormShowParameter showParameter = (FormShowParameter) preOpenFormEventArgs.getSource();
        String caption = (String) showParameter.getCustomParam("caption");
        if (HRStringUtils.isNotBlank(caption)) {
            // The caption is placed into the localized "%s日志" pattern, so caption X becomes the
            // title X日志; a blank caption leaves the form's own title unchanged.
            String title = String.format(ResManager.loadKDString("%s日志", "TimeLineLogDetailList_3", "hrmp-hbss-formplugin", new Object[0]), caption);
            showParameter.setCaption(title);
        }
        // 校验是否具有基础资料查看权限
        long userId = RequestContext.get().getCurrUserId();
        String appId = (String) showParameter.getCustomParam("appId");
        String entityNumber = (String) showParameter.getCustomParam("formId");
        // The permission check runs whether or not a caption was passed; when it fails, the open
        // is cancelled and the message embeds the caption as received.
        boolean hasSpecificPerm = PermissionServiceHelper.hasViewPermission(userId, appId, entityNumber);
        if (!hasSpecificPerm) {
            preOpenFormEventArgs.setCancel(true);
            preOpenFormEventArgs.setCancelMessage(String.format(ResManager.loadKDString("您没有基础资料%s的查看权限。", "TimeLineLogDetailList_4", "hrmp-hbss-formplugin", new Object[0]), caption));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        // Only the first selected row is used, and its primary key is cast to Long, so the log
        // list is expected to use long ids.
        if ("viewdetails".equals(operKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            viewLogDetail(primaryKeyValue);
        }
    }

    /**
     * Opens the detail form as a modal with the log row id as pkId. It copies this view's caption,
     * appId and formId parameters, so the detail form receives the same context this list was
     * opened with.
     */
    private void viewLogDetail(Object pkId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String caption = (String) formShowParameter.getCustomParam("caption");
        String appId = (String) formShowParameter.getCustomParam("appId");
        String entityNumber = (String) formShowParameter.getCustomParam("formId");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("hbp_timelinelogdetail");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("pkId", pkId);
        fsp.setCustomParam("caption", caption);
        fsp.setCustomParam("appId", appId);
        fsp.setCustomParam("formId", entityNumber);
        // setHasRight(true) marks the detail form as already authorized, relying on the
        // view-permission check already made in preOpenForm.
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }


    @Override
    public void packageData(PackageDataEvent dataEvent) {
        ColumnDesc columnDesc = (ColumnDesc) dataEvent.getSource();
        if ("opname".equals(columnDesc.getKey())) {
            String value = (String) dataEvent.getFormatValue();
            // Matching is by suffix: a value ending in new shows 新增, one ending in delete shows
            // 删除, and any other value, for example save, shows 修改.
            if (value.endsWith("new")) {
                dataEvent.setFormatValue(ResManager.loadKDString("新增", "TimeLineLogDetailList_0", "hrmp-hbp-formplugin"));
            } else if (value.endsWith("delete")) {
                dataEvent.setFormatValue(ResManager.loadKDString("删除", "TimeLineLogDetailList_1", "hrmp-hbp-formplugin"));
            } else {
                dataEvent.setFormatValue(ResManager.loadKDString("修改", "TimeLineLogDetailList_2", "hrmp-hbp-formplugin"));
            }
        } else if ("oplogickey".equals(columnDesc.getKey())) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The logic-key text depends only on the pkId and formId parameters, so it is the same
            // for every row. It is computed for the first row and stored in logicKeyName, and
            // later rows reuse the stored value.
            if (formShowParameter.getCustomParam("logicKeyName") == null) {
                Object pkId = formShowParameter.getCustomParam("pkId");
                String formId = (String) formShowParameter.getCustomParam("formId");
                // Loads the record that pkId names from the entity formId, then reads the
                // logic-key fields configured for that entity in the timeline service. With no such
                // record (viewalllog passes pkId 0) or no configuration, the row's own text stays.
                DynamicObject dynamicObject = new HRBaseServiceHelper(formId).queryOne(pkId);
                TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(formId);
                if (dynamicObject == null || entityConfig == null) {
                    return;
                }
                Set<String> logicKey = entityConfig.getLogicKey();
                String logicKeyName = getLogicKeyName(dynamicObject, logicKey);
                formShowParameter.setCustomParam("logicKeyName", logicKeyName);
                dataEvent.setFormatValue(logicKeyName);
            } else {
                dataEvent.setFormatValue(formShowParameter.getCustomParam("logicKeyName"));
            }
        }
    }

    /**
     * Joins the display text of each logic-key field with underscores, in the iteration order of
     * the given set. A referenced object contributes its name, and a combo field contributes the
     * localized caption of the item whose value equals the stored value (nothing if no item
     * matches). Any other field contributes its string value.
     */
    protected String getLogicKeyName(DynamicObject dy, Set<String> logicKey) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : logicKey) {
            Object value = dy.get(key);
            DynamicProperty property = dy.getDynamicObjectType().getProperty(key);
            if (value instanceof DynamicObject) {
                stringBuilder.append(((DynamicObject) value).getString("name")).append("_");
            } else {
                if (property instanceof ComboProp) {
                    ((ComboProp)property).getComboItems().stream().filter((item) -> {
                        return item.getValue().equals(value);
                    }).findAny().ifPresent((valueMapItem) -> {
                        stringBuilder.append(valueMapItem.getName().getLocaleValue()).append("_");
                    });
                } else {
                    stringBuilder.append(dy.getString(key)).append("_");
                }
            }
        }
        // Drops the final trailing underscore, so fields giving A and B produce A_B; no text gives "".
        if (stringBuilder.length() == 0) {
            return "";
        }
        return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
    }
}

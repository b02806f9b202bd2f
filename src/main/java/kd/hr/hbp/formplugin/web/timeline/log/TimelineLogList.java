/*
 * List plugin that opens the timeline log list from a business entity's list. The viewalllog
 * operation shows every log of the entity, while viewlog shows only the logs of the selected
 * record. Both go through viewLog, which filters hbp_timelinelog by entity number and, when a key
 * is given, by record id. It also passes caption, appId, formId and pkId, which the log list reads
 * when it opens.
 */
package kd.hr.hbp.formplugin.web.timeline.log;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 时间线日志
 */
public class TimelineLogList extends HRDataBaseList implements TimelineLogConstants {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        // The entity number is read from the current list view, so the view must be a ListView for
        // this cast to succeed.
        String entityNumber = ((ListView) this.getView()).getEntityTypeId();
        if (StringUtils.equals("viewalllog", operKey)) {
            // A key of 0 tells viewLog to apply no record filter.
            viewLog(entityNumber,0L);
        }else if (StringUtils.equals("viewlog", operKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            // Only the first selected row is used, and its primary key is cast to Long.
            long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            viewLog(entityNumber,primaryKeyValue);
        }
    }

    private void viewLog(String billFormId,Long primaryKeyValue) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("hbp_timelinelog", false, 0, false);

        FormShowParameter listShowParameter = this.getView().getFormShowParameter();

        // 设置过滤条件
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter qFilter = new QFilter("entitynumber", "=", billFormId);
        // Only a nonzero key narrows the filter to one record through opobjid; 0 keeps all logs of
        // the entity.
        if (primaryKeyValue != 0L) {
            qFilter.and(new QFilter("opobjid", "=", primaryKeyValue));
        }
        listFilterParameter.setFilter(qFilter);

        lsp.setListFilterParameter(listFilterParameter);
        // The caption and appId come from this list's own show parameter, so the opened log list
        // can build its title and check view permission against the same app.
        lsp.setCustomParam("caption", listShowParameter.getCaption());
        lsp.setCustomParam("appId", listShowParameter.getAppId());
        lsp.setCustomParam("formId", billFormId);
        lsp.setCustomParam("pkId", primaryKeyValue);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins this page id and the key, for example P_0 for all logs and P_42 for
        // record 42, so each record's log list gets a distinct tab page id.
        lsp.setPageId(this.getView().getPageId() + "_" + primaryKeyValue);
        this.getView().showForm(lsp);
    }

}

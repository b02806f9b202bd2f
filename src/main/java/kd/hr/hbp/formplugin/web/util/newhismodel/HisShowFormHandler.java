/*
 * Opens the pages of history-model operations: the modal page that shows how an operation would
 * change other versions and asks to confirm it. Its close callback goes to the plugin under the
 * operation key, so the plugin can issue the operation again.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public class HisShowFormHandler {

    private static final HisShowFormHandler INSTANCE = new HisShowFormHandler();

    public static HisShowFormHandler getInstance() {
        return INSTANCE;
    }

    /** Custom params "operation" (the operation key) and "tips" (the tips text). */
    public void openConfirmOpTipsNew(IFormView view, String operation, IFormPlugin plugin, String tipsResult) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hisconfirmoptips");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operation", operation);
        parameter.setCustomParam("tips", tipsResult);
        parameter.setCloseCallBack(new CloseCallBack(plugin, operation));
        view.showForm(parameter);
    }
}

/*
 * Plugin of a timeline form: fills default dates for a new record and when a logic key or the start
 * date changes, and previews save/delete, asking before other ranges of the logic key change. When
 * the user answers OK, the same operation is issued again and goes ahead once without a prompt.
 */
package kd.hr.hbp.formplugin.web.timeline;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.timeline.formprocessor.TimelineFormDefaultValProcessor;
import kd.hr.hbp.formplugin.web.timeline.formprocessor.TimelineFormTipsProcessor;

public class TimelineTplFormEdit extends HRDataBaseEdit {

    private final TimelineFormDefaultValProcessor defaultValProcessor = new TimelineFormDefaultValProcessor(this);
    private final TimelineFormTipsProcessor tipsProcessor = new TimelineFormTipsProcessor(this);
    /** The operation the last confirm asked about. */
    private String promptedOpKey;
    /** The operation the user confirmed: let through once when it is issued again. */
    private String confirmedOpKey;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        defaultValProcessor.setDefaultDateForNew();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        defaultValProcessor.setDefaultDateForPropChanged(name);
        defaultValProcessor.setEndDateDefaultVal(name);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (!"save".equals(opKey) && !"delete".equals(opKey)) {
            return;
        }
        if (opKey.equals(confirmedOpKey)) {
            confirmedOpKey = null;
            return;
        }
        promptedOpKey = opKey;
        tipsProcessor.showConfirmForOp(opKey, args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("confirmCallBackSave".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            confirmedOpKey = promptedOpKey;
            getView().invokeOperation(confirmedOpKey);
        }
    }
}

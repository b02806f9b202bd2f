/*
 * Reads activity instances (entity hbp_activityins) and their task status: "10" awaits
 * assignment, "20" is running. Also shows an operation's errors on a view and cancels the event.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class ActivityServiceHelper {

    private static final String ACTIVITY_INS = "hbp_activityins";

    /** The instance with every field when selectFields is null, else only those fields; null when there is none. */
    public static DynamicObject getActivityInsById(String selectFields, Long activityInsId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ACTIVITY_INS);
        return selectFields == null ? helper.loadSingle(activityInsId) : helper.queryOriginalOne(selectFields, activityInsId);
    }

    public static boolean checkProcessingStatus(DynamicObject activityIns) {
        return "20".equals(activityIns.getString("taskstatus"));
    }

    public static boolean checkProcessingOrAssignStatus(DynamicObject activityIns) {
        String status = activityIns.getString("taskstatus");
        return "10".equals(status) || "20".equals(status);
    }

    /** Shows the result's error messages as one tip (its message when it has none) and cancels the event. */
    public static void showErrorMessage(OperationResult result, IFormView view, BeforeDoOperationEventArgs args) {
        String message = result.getAllErrorOrValidateInfo().isEmpty() ? result.getMessage()
            : result.getAllErrorOrValidateInfo().stream().map(ValidationErrorInfo::getMessage).collect(Collectors.joining("\n"));
        view.showTipNotification(message);
        args.setCancel(true);
    }
}

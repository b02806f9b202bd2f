// Stand-in for the host platform's API: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<ValidationErrorInfo> allErrorOrValidateInfo = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return allErrorOrValidateInfo.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<ValidationErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public String getMessage() {
        return message;
    }

    /** Host setup: an overall message of the operation. */
    public void setMessage(String message) {
        this.message = message;
    }
}

// Stand-in for the host platform's API: an error raised while an operation ran.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperateErrorInfo extends ValidationErrorInfo {

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        super(pkValue, message, level);
    }

    public ErrorLevel getLevel() {
        return ErrorLevel.valueOf(getErrorLevel());
    }
}

// Stand-in for the host platform's API: one error or validation message of an operation.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    private final Object pkValue;
    private final String message;
    private final String errorLevel;

    public ValidationErrorInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.errorLevel = level.name();
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }
}

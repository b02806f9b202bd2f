// Stand-in for the host platform's API: an operation issued on a form.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {

    private final String operateKey;
    private final LocaleString operateName;
    private final OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(String operateKey, String operateName) {
        this.operateKey = operateKey;
        this.operateName = new LocaleString(operateName);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}

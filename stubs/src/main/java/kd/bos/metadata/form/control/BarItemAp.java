// Stand-in for the host platform's API: design-time metadata of a toolbar button.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {

    private LocaleString name;
    private String operationKey;
    private boolean commitValidate;

    public BarItemAp() {
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setCommitValidate(boolean commitValidate) {
        this.commitValidate = commitValidate;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", getKey());
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("operationKey", operationKey);
        control.put("commitValidate", commitValidate);
        return control;
    }
}

/*
 * Base of the HR edit-form plugins: adds reading a field's current value from the model.
 */
package kd.hr.hbp.formplugin.web;

public class HRDataBaseEdit extends HRDynamicFormBasePlugin {

    /** The model's current value of the field; null when it is not filled. */
    protected Object getModelVal(String fieldKey) {
        return getModel().getValue(fieldKey);
    }
}

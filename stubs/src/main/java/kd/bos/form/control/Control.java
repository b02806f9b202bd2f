// Stand-in for the host platform's API: a control of a form view, found by key.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Control {

    private final String key;
    protected FormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setView(FormView view) {
        this.view = view;
    }
}

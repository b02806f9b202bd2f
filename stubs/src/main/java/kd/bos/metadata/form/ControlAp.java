// Stand-in for the host platform's API: design-time metadata of a form control.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {

    private String id;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}

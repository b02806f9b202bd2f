// Stand-in for the host platform's API: design-time metadata of a form.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    private final String id;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // mutable; the host adds items
    public List<ControlAp<?>> getItems() {
        return items;
    }
}

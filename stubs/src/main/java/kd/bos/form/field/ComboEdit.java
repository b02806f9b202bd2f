// Stand-in for the host platform's API: a combo field's control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items;
        view.record("setComboItems", getKey() + " " + items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}

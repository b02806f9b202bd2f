// Stand-in for the host platform's API: a control holding child controls and runtime items (toolbar buttons).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> controls = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    /** The child controls, walked from the root control. */
    public List<Control> getItems() {
        return items;
    }

    public void deleteControls(String... keys) {
        List<String> deleted = Arrays.asList(keys);
        controls.removeIf(control -> deleted.contains(control.get("key")));
        view.record("deleteControls", getKey() + " " + deleted);
    }

    public void insertControls(int index, List<Map<String, Object>> items) {
        controls.addAll(Math.min(index, controls.size()), items);
        view.record("insertControls", getKey() + " " + index + " " + keys(items));
    }

    public void addControls(List<Map<String, Object>> items) {
        controls.addAll(items);
        view.record("addControls", getKey() + " " + keys(items));
    }

    /** Host read-back: the keys of the runtime items, in order. */
    public List<String> getControlKeys() {
        return keys(controls);
    }

    public List<Map<String, Object>> getControls() {
        return controls;
    }

    private static List<String> keys(List<Map<String, Object>> items) {
        return items.stream().map(item -> (String) item.get("key")).collect(Collectors.toList());
    }
}

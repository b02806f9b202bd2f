// Stand-in for the host platform's API: a toolbar, a container of buttons.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class Toolbar extends Container {

    public Toolbar(String key) {
        super(key);
    }
}

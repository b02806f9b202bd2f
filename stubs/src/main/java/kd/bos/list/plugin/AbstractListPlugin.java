// Stand-in for the host platform's API: the list plugin base; it also formats list cells.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void packageData(PackageDataEvent e) {
    }
}

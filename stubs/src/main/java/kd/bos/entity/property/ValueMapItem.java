// Stand-in for the host platform's API: one item of a combo property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = new LocaleString(name);
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}

// Stand-in for the host platform's API: base of a design-time metadata element.
package kd.bos.metadata;

public abstract class AbstractElement {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

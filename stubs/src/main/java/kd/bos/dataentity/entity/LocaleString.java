// Stand-in for the host platform's API: a text in the current locale.
package kd.bos.dataentity.entity;

public class LocaleString {

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String value) {
        this.localeValue = value;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}

// Stand-in for the host platform's API: a column shown on a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn {

    private final String listFieldKey;
    private final LocaleString caption;
    private final String parentViewKey;

    public ListColumn(String listFieldKey, String caption, String parentViewKey) {
        this.listFieldKey = listFieldKey;
        this.caption = new LocaleString(caption);
        this.parentViewKey = parentViewKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getParentViewKey() {
        return parentViewKey;
    }
}

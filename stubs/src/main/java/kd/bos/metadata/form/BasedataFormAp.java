// Stand-in for the host platform's API: design-time metadata of a base-data form with its list.
package kd.bos.metadata.form;

public class BasedataFormAp extends ControlAp<Object> {

    private FormMetadata listMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }
}

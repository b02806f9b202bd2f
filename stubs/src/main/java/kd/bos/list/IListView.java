// Stand-in for the host platform's API: a list view.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}

// Stand-in for the host platform's IListView.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    /** Reloads the list's rows. */
    void refresh();

    /** The rows the user has selected. */
    kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo();
}

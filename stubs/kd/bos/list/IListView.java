// Stand-in for the host platform's IListView.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    Object getFocusRowPkId();

    kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo();
}

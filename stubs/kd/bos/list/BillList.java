// Stand-in for the host platform's BillList: the grid of a list view, with its focused row.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private Object focusRowPkId;

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object pk) {
        this.focusRowPkId = pk;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return new ListSelectedRow(focusRowPkId);
    }
}

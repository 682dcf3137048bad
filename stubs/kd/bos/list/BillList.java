// Stand-in for the host platform's BillList: the grid of a list, with the row the user acts on.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private ListSelectedRow currentSelectedRowInfo;

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRowInfo = row;
    }

    /** The primary key of the row the user acts on. */
    public Object getFocusRowPkId() {
        return currentSelectedRowInfo == null ? null : currentSelectedRowInfo.getPrimaryKeyValue();
    }
}

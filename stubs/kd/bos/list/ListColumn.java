// Stand-in for the host platform's ListColumn: a list column showing one field (a dotted path);
// its description is what a packageData event names as its source.
package kd.bos.list;

import kd.bos.list.column.AbstractColumnDesc;

public class ListColumn extends AbstractColumnDesc implements IListColumn {

    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        super(listFieldKey);
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    /** The stand-in shows every column alike, fixed or not. */
    @Override
    public void setFixed(boolean fixed) {
    }
}

// Stand-in for the host platform's ListDataProvider: gives a list its rows, a page at a time, from
// the rows the list's filters select in the stand-in store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {

    private List<DynamicObject> rows = new ArrayList<>();
    private DynamicObjectType rowType;

    /** The list's rows as the host selected them. */
    public void setRows(DynamicObjectType rowType, List<DynamicObject> rows) {
        this.rowType = rowType;
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int startRow, int pageSize) {
        int end = Math.min(rows.size(), startRow + pageSize);
        return new DynamicObjectCollection(rowType, null, rows.subList(Math.min(startRow, end), end));
    }
}

// Stand-in for the host platform's ListDataProvider: gives a list its rows page by page; the
// stand-in host hands it the list's rows (filtered and in the list's order).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {

    private List<DynamicObject> rows = new ArrayList<>();

    /** The list's rows, in its order (set by the stand-in host). */
    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The rows of one page: from the start index, at most the limit. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && i < (long) start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}

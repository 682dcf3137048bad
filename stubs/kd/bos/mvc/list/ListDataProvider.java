// Stand-in for the host platform's ListDataProvider: gives a list's rows from the stand-in store,
// the bill's rows that the list's filters keep.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    /** Set by the stand-in host before the list asks for its rows. */
    public void setQuery(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    /** The rows from start on, at most limit of them (all of them when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.query(entityId, filters);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        return new DynamicObjectCollection(Meta.type(entityId), null, rows.subList(Math.min(start, end), end));
    }
}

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
        sort(rows);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        return new DynamicObjectCollection(Meta.type(entityId), null, rows.subList(Math.min(start, end), end));
    }

    private String orderBy;

    /** The order the list asks for ("field desc,other asc"), set by the stand-in host; null keeps the store's. */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    private void sort(List<DynamicObject> rows) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        java.util.Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            java.util.Comparator<DynamicObject> next = java.util.Comparator.comparing((DynamicObject row) -> {
                Object value = row.get(words[0]);
                return value instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value) : String.valueOf(value);
            }).thenComparingLong(row -> row.getLong("id"));
            next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }
}

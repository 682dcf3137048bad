// Stand-in for the host platform's ListDataProvider: gives a list's rows, a page at a time, from the
// stand-in store: the bill's rows that the list's filters keep, in the list's order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Set by the stand-in host before the list asks for its rows. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The rows from start on, at most limit of them (all of them when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.query(entityId, filters);
        sort(rows, orderBy);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        return new DynamicObjectCollection(Meta.type(entityId), null, rows.subList(Math.min(start, end), end));
    }

    /** Orders rows as a list's "field asc, field desc" order asks. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = a.get(words[0]) instanceof DynamicObject ? a.getLong(words[0]) : a.get(words[0]);
                Object y = b.get(words[0]) instanceof DynamicObject ? b.getLong(words[0]) : b.get(words[0]);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1
                    : x instanceof Number && y instanceof Number ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                    : x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
                return desc ? -c : c;
            };
            order = order.thenComparing(one);
        }
        rows.sort(order);
    }
}

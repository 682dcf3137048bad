// Stand-in for the host platform's SetFilterEvent: the filters a list applies to its rows.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** The filter of one column of the list's filter panel: the values it offers. */
    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        this(source, qFilters);
        this.fieldName = fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private String orderBy;
    private String fieldName;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The filter column being set, for a column's own filter. */
    public String getFieldName() {
        return fieldName;
    }
}

// Stand-in for the host platform's ListSelectedRowCollection: the rows selected on a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection {

    private final List<Object> primaryKeyValues;

    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        this.primaryKeyValues = new ArrayList<>(primaryKeyValues);
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }

    public boolean isEmpty() {
        return primaryKeyValues.isEmpty();
    }
}

// Stand-in for the host platform's ListOperationColumnDesc: a list's operation column.
package kd.bos.list.column;

public class ListOperationColumnDesc extends AbstractColumnDesc {

    public ListOperationColumnDesc(String key) {
        super(key);
    }
}

// Stand-in for the host platform's ListOperationColumnDesc: the operation column of a list, the
// source of its packageData event.
package kd.bos.list.column;

public class ListOperationColumnDesc extends AbstractColumnDesc {

    public ListOperationColumnDesc(String key) {
        super(key);
    }
}

// Stand-in for the host platform's AbstractColumnDesc: a list column.
package kd.bos.list.column;

public class AbstractColumnDesc {

    public AbstractColumnDesc(String key) {
    }
}

// Stand-in for the host platform's CommonFilterColumn: a field of the common filter.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}

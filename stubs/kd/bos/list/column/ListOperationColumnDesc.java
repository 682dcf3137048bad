// Stand-in for the host platform's ListOperationColumnDesc: a list's operation column.
package kd.bos.list.column;

public class ListOperationColumnDesc {
}

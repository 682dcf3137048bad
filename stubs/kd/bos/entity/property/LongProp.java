// Stand-in for the host platform's LongProp: a whole-number field (e.g. a base-data field's id).
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name);
    }
}

// Stand-in for the host platform's BasedataProp: a field that points at a base-data entity.
package kd.bos.entity.property;

import standin.Meta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    private String displayProp = "name";

    /** The property the field shows of the base data: "name" unless set ("number"). */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return Meta.type(baseEntityId);
    }
}

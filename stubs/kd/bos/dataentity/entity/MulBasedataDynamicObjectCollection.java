// Stand-in for the host platform's MulBasedataDynamicObjectCollection: the rows of a multi-base-data
// field, each holding the picked object as "fbasedataid" and its id as "fbasedataid_id".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        super(rowType, parent);
    }
}

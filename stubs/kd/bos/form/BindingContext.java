// Stand-in for the host platform's BindingContext: the data a control binds to.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BindingContext {

    private final DynamicObject dataEntity;

    public BindingContext(DynamicObjectType entityType, DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}

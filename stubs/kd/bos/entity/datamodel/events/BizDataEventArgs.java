// Stand-in for the host platform's BizDataEventArgs: the createNewData event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    private kd.bos.dataentity.entity.DynamicObject dataEntity;

    /** The data a plug-in built for the new form, or null to keep the host's. */
    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(kd.bos.dataentity.entity.DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}

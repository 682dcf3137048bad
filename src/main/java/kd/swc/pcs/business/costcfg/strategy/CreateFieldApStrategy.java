package kd.swc.pcs.business.costcfg.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Builds the field of one cost dimension on the dimension dialog: its property on the entity type
 * and its layout. The key is the kind's prefix followed by the dimension id.
 */
public interface CreateFieldApStrategy {

    /** Adds the dimension's property to the entity type. */
    void createPro(DynamicObject dimension, MainEntityType entityType);

    /** The dimension's field layout, or null when it has none. */
    FieldAp createField(EntityMetadata entityMetadata, DynamicObject dimension);
}

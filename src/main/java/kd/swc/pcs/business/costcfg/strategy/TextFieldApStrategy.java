/*
 * Registers a text property for a text dimension and returns its TextEdit layout. Both use the
 * same prefix plus dimension id, so the layout binds to the property.
 */
package kd.swc.pcs.business.costcfg.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * A text dimension: field "text&lt;id&gt;".
 */
public class TextFieldApStrategy implements CreateFieldApStrategy {

    public static final String PREFIX = "text";

    @Override
    public void createPro(DynamicObject dimension, MainEntityType entityType) {
        // Unlike base data, a text dimension needs no companion id property, so dimension 601
        // gives only "text601".
        entityType.registerSimpleProperty(new TextProp(PREFIX + dimension.getString("id")));
    }

    @Override
    public FieldAp createField(EntityMetadata entityMetadata, DynamicObject dimension) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(PREFIX + dimension.getString("id"));
        fieldAp.setName(dimension.getString("name"));
        fieldAp.setType("TextEdit");
        return fieldAp;
    }
}

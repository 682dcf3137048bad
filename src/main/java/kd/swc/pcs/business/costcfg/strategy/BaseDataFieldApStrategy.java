/*
 * Builds the field of a base-data or assistant-data dimension in two parts: createPro registers a
 * base-data property on the form number CostCfgHelper gives for the dimension, plus a long id
 * property, and createField returns an edit layout whose key matches that property.
 */
package kd.swc.pcs.business.costcfg.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * A base-data (or assistant-data) dimension: field "basedata&lt;id&gt;" on the dimension's base data,
 * with its companion id property "basedata&lt;id&gt;_id".
 */
public class BaseDataFieldApStrategy implements CreateFieldApStrategy {

    public static final String PREFIX = "basedata";

    @Override
    public void createPro(DynamicObject dimension, MainEntityType entityType) {
        // For a dimension with id 601, the key is "basedata601" and its id property is
        // "basedata601_id".
        String key = PREFIX + dimension.getString("id");
        entityType.registerComplexProperty(new BasedataProp(key, CostCfgHelper.getFormNumber(dimension)));
        entityType.registerSimpleProperty(new LongProp(key + "_id"));
    }

    @Override
    public FieldAp createField(EntityMetadata entityMetadata, DynamicObject dimension) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(PREFIX + dimension.getString("id"));
        fieldAp.setName(dimension.getString("name"));
        // The layout key must stay equal to the BasedataProp name registered in createPro.
        fieldAp.setType("BasedataEdit");
        return fieldAp;
    }
}

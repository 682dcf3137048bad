// Stand-in for the host platform's DataEntityPropertyCollection: the properties that an entity's
// metadata names (plain fields, base-data fields, entries and multi-base-data).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public DataEntityPropertyCollection(DynamicObjectType type, JSONObject meta) {
        for (Object field : meta.getJSONArray("fields") == null ? new ArrayList<>() : meta.getJSONArray("fields")) {
            add(new FieldProp(field.toString()));
        }
        for (String key : new String[] {"basedata", "entries", "multibasedata"}) {
            JSONObject props = meta.getJSONObject(key);
            if (props != null) {
                for (String name : props.keySet()) {
                    add("basedata".equals(key) ? new BasedataProp(name, props.getString(name)) : new FieldProp(name));
                }
            }
        }
        com.alibaba.fastjson.JSONArray order = meta.getJSONArray("order");
        if (order != null) {
            sort(java.util.Comparator.comparingInt(property -> order.indexOf(property.getName())));
        }
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}

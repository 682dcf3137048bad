// Stand-in for the host platform's DynamicObjectType: an entity's name and the properties its
// metadata gives (base-data references, entries and multi-base-data collections).
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Meta;

public class DynamicObjectType {

    private final String name;
    private final JSONObject meta;

    public DynamicObjectType(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta == null ? new JSONObject() : meta;
    }

    public String getName() {
        return name;
    }

    /** The entity a base-data property points at, or null. */
    public String refEntity(String property) {
        JSONObject basedata = meta.getJSONObject("basedata");
        return basedata == null ? null : basedata.getString(property);
    }

    /** Whether the metadata declares the property a text field ("text"). */
    public boolean isText(String property) {
        JSONArray text = meta.getJSONArray("text");
        return text != null && text.contains(property);
    }

    public boolean isCollection(String property) {
        return Meta.child(meta, property) != null;
    }

    public DynamicObjectType collectionType(String property) {
        return new DynamicObjectType(property, Meta.child(meta, property));
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this, meta);
    }

    protected JSONObject meta() {
        return meta;
    }

    /** Adds a plain field (or, for a BasedataProp, a base-data field) to the type, after the others. */
    public void registerSimpleProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        if (property instanceof kd.bos.entity.property.BasedataProp) {
            registerComplexProperty(property);
            return;
        }
        registered(property);
        com.alibaba.fastjson.JSONArray fields = meta.getJSONArray("fields");
        if (fields == null) {
            fields = new com.alibaba.fastjson.JSONArray();
            meta.put("fields", fields);
        }
        fields.add(property.getName());
    }

    /** Adds a base-data field to the type, after the others. */
    public void registerComplexProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        registered(property);
        JSONObject basedata = meta.getJSONObject("basedata");
        if (basedata == null) {
            basedata = new JSONObject();
            meta.put("basedata", basedata);
        }
        basedata.put(property.getName(), ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId());
        if (!"name".equals(((kd.bos.entity.property.BasedataProp) property).getDisplayProp())) {
            if (meta.getJSONObject("displayprop") == null) {
                meta.put("displayprop", new JSONObject());
            }
            meta.getJSONObject("displayprop").put(property.getName(), ((kd.bos.entity.property.BasedataProp) property).getDisplayProp());
        }
    }

    /** Properties registered at run time keep their order ("order"), after those of the metadata. */
    private void registered(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        com.alibaba.fastjson.JSONArray order = meta.getJSONArray("order");
        if (order == null) {
            order = new com.alibaba.fastjson.JSONArray();
            meta.put("order", order);
        }
        order.add(property.getName());
    }

    public void addProperty(DynamicSimpleProperty property) {
        // a run-time property holds its values on the objects themselves here
    }

    public boolean isMultiBasedata(String property) {
        JSONObject multi = meta.getJSONObject("multibasedata");
        return multi != null && multi.containsKey(property);
    }

    /** The empty collection of an entry or multi-base-data property. */
    public kd.bos.dataentity.entity.DynamicObjectCollection newCollection(String property,
            kd.bos.dataentity.entity.DynamicObject parent) {
        return isMultiBasedata(property)
            ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(collectionType(property), parent)
            : new kd.bos.dataentity.entity.DynamicObjectCollection(collectionType(property), parent);
    }

    /** A property of the type: a base-data one knows the entity it points at. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name) {
        String ref = refEntity(name);
        return ref != null ? new kd.bos.entity.property.BasedataProp(name, ref) : getProperties().get(name);
    }
}

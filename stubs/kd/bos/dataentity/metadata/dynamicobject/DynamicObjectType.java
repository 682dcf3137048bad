// Stand-in for the host platform's DynamicObjectType: an entity's name and the properties its
// metadata gives (base-data references, entries and multi-base-data collections).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    public boolean isCollection(String property) {
        return Meta.child(meta, property) != null;
    }

    public DynamicObjectType collectionType(String property) {
        return new DynamicObjectType(property, Meta.child(meta, property));
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this, meta);
    }

    /** A property of the type: a base-data one knows the entity it points at. */
    public IDataEntityProperty getProperty(String name) {
        String ref = refEntity(name);
        return ref != null ? new BasedataProp(name, ref) : getProperties().get(name);
    }
}

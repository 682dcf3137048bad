// Stand-in for the host platform's DynamicObject: values by property name, base-data references
// resolved through the entity metadata from the stand-in store; a text field never set reads as "";
// property names are read regardless of case.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        Object head = property(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return head;
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    /**
     * A name the type does not declare reads back as null here, or as any value set under it. The
     * platform's DynamicObject throws for an unknown property.
     */
    private Object property(String name) {
        if (!values.containsKey(name)) {
            name = name.toLowerCase(); // property names are not case-sensitive: the fields are lower case
        }
        Object value = values.get(name);
        String ref = type.refEntity(name);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            return Store.reference(ref, value);
        }
        if (value == null && type.isCollection(name)) {
            value = type.newCollection(name, this);
            values.put(name, value);
        }
        return value == null && type.isText(name) ? "" : value;
    }

    /**
     * This stub stores any name, declared or not. The platform rejects a property that its type
     * lacks.
     */
    public void set(String name, Object value) {
        if (value instanceof Integer) {
            value = ((Integer) value).longValue();
        }
        values.put(name, value);
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v));
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String path) {
        return Store.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

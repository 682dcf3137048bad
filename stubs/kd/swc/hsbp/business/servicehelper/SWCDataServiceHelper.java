// Stand-in for the vendor library's SWCDataServiceHelper: queries and saves of one entity,
// answered by the stand-in store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityOf(entityName);
    }

    /**
     * The platform's entity objects (bos_entityobject) are keyed by their number; here their rows
     * have numeric ids, so a helper opened on such an id opens the entity of that number.
     */
    private static String entityOf(String entityName) {
        if (entityName == null || !entityName.matches("\\d+")) {
            return entityName;
        }
        DynamicObject entityObject = Store.load("bos_entityobject", entityName);
        return entityObject == null ? entityName : entityObject.getString("number");
    }

    /**
     * The field list is ignored here and whole objects come back, unlike the platform's query,
     * which loads only the listed fields.
     */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, Arrays.asList(filters));
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("*", filters);
    }

    /** The whole object with the id, or null. */
    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    /** A new, unsaved object of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(standin.Meta.type(entityName));
    }

    /** Saves the object (a new one gets its id) and gives it back. */
    public DynamicObject saveOne(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }

    /** Saves the objects. */
    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
    }

    /** The whole object of the pk, or null. */
    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(pk);
    }

    /** The objects of the pks that exist. */
    public DynamicObject[] query(Object[] pks) {
        return query("*", new QFilter[] {new QFilter("id", "in", java.util.Arrays.asList(pks))});
    }

    public boolean isExists(QFilter[] filters) {
        return query("id", filters).length > 0;
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, Arrays.asList(new QFilter("id", "in", pks)));
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, Arrays.asList(filters));
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(standin.Meta.type(entityName), null,
            Store.query(entityName, Arrays.asList(filters)));
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, Arrays.asList(new QFilter("id", "=", pk)));
    }
}

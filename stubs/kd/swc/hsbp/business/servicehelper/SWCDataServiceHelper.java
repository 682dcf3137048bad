// Stand-in for the vendor library's SWCDataServiceHelper: queries and saves of one entity,
// answered by the stand-in store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, Arrays.asList(filters));
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("*", filters);
    }
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return new DynamicObjectCollection(null, null, Store.query(entityName, Arrays.asList(filters)));
    }

    /** The whole object of the pk, or null. */
    public DynamicObject queryOne(String fields, Object pk) {
        return Store.load(entityName, pk);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, Arrays.asList(filters)).isEmpty();
    }

    /** A new, unsaved object of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.type(entityName));
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, Arrays.asList(new QFilter("id", "=", pk)));
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, Arrays.asList(filters));
    }
}

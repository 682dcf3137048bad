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
        this.entityName = entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, Arrays.asList(filters));
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("*", filters);
    }
}

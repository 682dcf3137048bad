// Stand-in for the host platform's BusinessDataServiceHelper: loads of business data from the
// stand-in store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The whole object of the pk, or null when there is none. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }
}

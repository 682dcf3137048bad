// Stand-in for the vendor library's SWCShowFormServiceHelper: whether a record still exists.
package kd.swc.hsbp.business.servicehelper;

import standin.Store;

public final class SWCShowFormServiceHelper {

    private SWCShowFormServiceHelper() {
    }

    public static boolean isExists(long id, String entityName) {
        return Store.load(entityName, id) != null;
    }
}

// Stand-in for the host platform's MutexHelper: the edit lock of a record for an operation group,
// held by the current user.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public final class MutexHelper {

    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityNumber, String operationKey) {
        return "default_netctrl";
    }

    public static boolean require(String entityNumber, Object pk, String operationKey, StringBuilder message) {
        boolean got = DataMutex.create().require(String.valueOf(pk), getMutexGroupId(entityNumber, operationKey), entityNumber,
            String.valueOf(RequestContext.get().getCurrUserId()));
        if (!got) {
            message.append("locked");
        }
        return got;
    }

    /** Releases the lock if the current user holds it; another's lock stays. */
    public static void release(String entityNumber, String operationKey, String pk) {
        String groupId = getMutexGroupId(entityNumber, operationKey);
        if (String.valueOf(RequestContext.get().getCurrUserId()).equals(DataMutex.create().getLockInfo(pk, groupId, entityNumber).get("userid"))) {
            DataMutex.create().release(pk, groupId, entityNumber);
        }
    }
}

// Stand-in for the host platform's MutexHelper: takes and releases a data lock for the current user.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public final class MutexHelper {

    private MutexHelper() {
    }

    public static String getMutexGroupId(String entity, String operationKey) {
        return entity + "." + operationKey;
    }

    public static boolean require(String entity, Object pk, String operationKey, StringBuilder message) {
        boolean locked = DataMutex.lock(DataMutex.lockKey(entity, getMutexGroupId(entity, operationKey), String.valueOf(pk)),
            String.valueOf(RequestContext.get().getCurrUserId()));
        if (!locked) {
            message.append("locked");
        }
        return locked;
    }

    /** Releases the lock if the current user holds it; another's lock stays. */
    public static void release(String entity, String operationKey, String pk) {
        String groupId = getMutexGroupId(entity, operationKey);
        java.util.Map<String, String> info = DataMutex.create().getLockInfo(pk, groupId, entity);
        if (String.valueOf(RequestContext.get().getCurrUserId()).equals(info.get("userid"))) {
            DataMutex.unlock(DataMutex.lockKey(entity, groupId, pk));
        }
    }
}

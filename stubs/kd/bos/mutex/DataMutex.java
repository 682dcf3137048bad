// Stand-in for the host platform's DataMutex: the edit locks of data, held in memory by user.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {

    /** entity|group|pk -> the lock's info (userid). */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public static String lockKey(String entity, String groupId, String pk) {
        return entity + "|" + groupId + "|" + pk;
    }

    /** The info of the lock on the data, or an empty map when nobody holds it. */
    public Map<String, String> getLockInfo(String pk, String groupId, String entity) {
        Map<String, String> info = LOCKS.get(lockKey(entity, groupId, pk));
        return info == null ? new HashMap<>() : new HashMap<>(info);
    }

    public static boolean lock(String key, String userId) {
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        return LOCKS.putIfAbsent(key, info) == null;
    }

    public static void unlock(String key) {
        LOCKS.remove(key);
    }

    public static void clear() {
        LOCKS.clear();
    }

    @Override
    public void close() throws IOException {
        // nothing is held by the handle itself
    }
}

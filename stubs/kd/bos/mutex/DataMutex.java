// Stand-in for the host platform's DataMutex: the network locks on data, kept in memory for the run.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    static String key(String pk, String groupId, String entity) {
        return entity + "/" + groupId + "/" + pk;
    }

    /** The lock's holder ("userid"), or an empty map when it is free. */
    public Map<String, String> getLockInfo(String pk, String groupId, String entity) {
        Map<String, String> info = LOCKS.get(key(pk, groupId, entity));
        return info == null ? new HashMap<>(0) : new HashMap<>(info);
    }

    /** Takes the lock for the user unless someone holds it. */
    public boolean require(String pk, String groupId, String entity, String userId) {
        Map<String, String> info = new HashMap<>(2);
        info.put("userid", userId);
        return LOCKS.putIfAbsent(key(pk, groupId, entity), info) == null;
    }

    public void release(String pk, String groupId, String entity) {
        LOCKS.remove(key(pk, groupId, entity));
    }

    /** Frees every lock (a new run). */
    public static void clear() {
        LOCKS.clear();
    }

    @Override
    public void close() throws IOException {
    }
}

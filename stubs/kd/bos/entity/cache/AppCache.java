// Stand-in for the host platform's AppCache: the application cache, a map per region shared by
// every view and thread of the run.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        Map<String, Object> values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(String key, Class<T> type) {
                return (T) values.get(key);
            }
        };
    }

    /** Empties every region (a new run). */
    public static void clear() {
        REGIONS.clear();
    }
}

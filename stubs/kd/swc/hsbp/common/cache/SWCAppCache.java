// Stand-in for the vendor library's SWCAppCache: the application cache regions (the same store as
// the platform's AppCache).
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public final class SWCAppCache {

    private SWCAppCache() {
    }

    public static ISWCAppCache get(String region) {
        IAppCache cache = AppCache.get(region);
        return new ISWCAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }
        };
    }
}

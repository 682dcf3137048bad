// Stand-in for the vendor library's SWCAppCache: the application cache regions (the same store as
// the platform's AppCache).
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public final class SWCAppCache {

    private SWCAppCache() {
    }

    public static IAppCache get(String region) {
        return AppCache.get(region);
    }
}

// Stand-in for the vendor library's ISWCAppCache: one region of the application cache.
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.IAppCache;

public interface ISWCAppCache extends IAppCache {
}

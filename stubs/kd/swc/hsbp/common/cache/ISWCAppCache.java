// Stand-in for the vendor library's ISWCAppCache: one region of the application cache.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}

// Stand-in for the vendor library's SWCPageCache: typed values over a view's page cache. Strings
// are kept as they are, other values as JSON; a null value removes the key.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {

    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String value = pageCache.get(key);
        if (value == null || String.class.equals(type)) {
            return (T) value;
        }
        return JSON.parseObject(value, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}

// Stand-in for the vendor library's SWCPageCache: typed values (as JSON text) in a view's page
// cache; putting null removes the key.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {

    private final IPageCache cache;

    public SWCPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public <T> T get(String key, Class<T> type) {
        String text = cache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public void put(String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, JSON.toJSONString(value));
        }
    }

    public void remove(String key) {
        cache.remove(key);
    }
}

// Stand-in for the vendor library's SWCPageCache: typed values (as JSON text) in a view's page
// cache. On the request's own thread a put or remove reaches the page cache at once; on a
// background thread (no request) it is kept until saveChanges(), as the platform's cache keeps a
// worker's changes until they are saved.
package kd.swc.hsbp.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import standin.Background;

public class SWCPageCache {

    private final IPageCache cache;
    private final Map<String, String> pending = new LinkedHashMap<>();

    public SWCPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public <T> T get(String key, Class<T> type) {
        String text = pending.containsKey(key) ? pending.get(key) : cache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public void put(String key, Object value) {
        pending.put(key, value == null ? null : JSON.toJSONString(value));
        if (!Background.isWorker()) {
            saveChanges();
        }
    }

    public void remove(String key) {
        pending.put(key, null);
        if (!Background.isWorker()) {
            saveChanges();
        }
    }

    public void saveChanges() {
        for (Map.Entry<String, String> e : pending.entrySet()) {
            if (e.getValue() == null) {
                cache.remove(e.getKey());
            } else {
                cache.put(e.getKey(), e.getValue());
            }
        }
        pending.clear();
    }
}

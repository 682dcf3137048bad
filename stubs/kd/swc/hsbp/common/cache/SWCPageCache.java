// Stand-in for the vendor library's SWCPageCache: typed values in a view's page cache, kept as JSON.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class SWCPageCache {

    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public <T> T get(String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, JSON.toJSONString(value));
    }
}

// Stand-in for the vendor library's HRPlugInProxyFactory: proxies of extension points; extensions
// are registered by their extension-point key (none unless a run registers one).
package kd.hr.hbp.business.service.diff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRPlugInProxyFactory {

    /** Extension-point key -> the registered extension. */
    public static final Map<String, Object> EXTENSIONS = new ConcurrentHashMap<>();

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey, Object context) {
        return new HRPluginProxy<>(defaultImpl, extPointKey);
    }
}

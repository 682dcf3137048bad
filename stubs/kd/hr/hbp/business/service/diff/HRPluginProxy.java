// Stand-in for the vendor library's HRPluginProxy: calls an extension point through the extension
// registered for it, or through its default implementation when none is.
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final String extPointKey;

    HRPluginProxy(T defaultImpl, String extPointKey) {
        this.defaultImpl = defaultImpl;
        this.extPointKey = extPointKey;
    }

    @SuppressWarnings("unchecked")
    public Object callReplaceIfPresent(Function<T, ?> call) {
        Object extension = HRPlugInProxyFactory.EXTENSIONS.get(extPointKey);
        return call.apply(extension != null ? (T) extension : defaultImpl);
    }
}

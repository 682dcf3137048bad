// Stand-in for the vendor library's SWCObjectUtils: emptiness of any value.
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;

public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}

// Stand-in for the vendor library's SWCObjectUtils.
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /** Null, an empty text, array, collection or map. */
    public static boolean isEmpty(Object o) {
        return o == null || "".equals(o) || (o instanceof Object[] && ((Object[]) o).length == 0)
            || (o instanceof Collection && ((Collection<?>) o).isEmpty()) || (o instanceof Map && ((Map<?, ?>) o).isEmpty());
    }

    /** Equal values; base data compare by id. */
    public static boolean equals(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        return Objects.equals(x, y);
    }
}

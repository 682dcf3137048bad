// Stand-in for the vendor library's SWCObjectUtils.
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    /** Equal values; base data compare by id. */
    public static boolean equals(Object a, Object b) {
        Object x = a instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) a).getPkValue() : a;
        Object y = b instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) b).getPkValue() : b;
        return java.util.Objects.equals(x, y);
    }
}

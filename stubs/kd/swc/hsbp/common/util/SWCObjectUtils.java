// Stand-in for the vendor library's SWCObjectUtils.
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}

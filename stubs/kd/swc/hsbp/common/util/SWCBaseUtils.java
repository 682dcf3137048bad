// Stand-in for the vendor library's SWCBaseUtils.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCBaseUtils {

    private SWCBaseUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}

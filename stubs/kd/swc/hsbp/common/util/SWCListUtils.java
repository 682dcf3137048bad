// Stand-in for the vendor library's SWCListUtils.
package kd.swc.hsbp.common.util;

import java.util.List;

public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}

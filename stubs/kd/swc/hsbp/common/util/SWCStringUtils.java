// Stand-in for the vendor library's SWCStringUtils.
package kd.swc.hsbp.common.util;

public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

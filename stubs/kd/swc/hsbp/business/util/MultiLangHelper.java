// Stand-in for the vendor library's MultiLangHelper.
package kd.swc.hsbp.business.util;

public final class MultiLangHelper {

    private MultiLangHelper() {
    }

    /** The delimiter between names in a sentence. */
    public static String getMultiLangSlightDelimiter() {
        return "、";
    }
}

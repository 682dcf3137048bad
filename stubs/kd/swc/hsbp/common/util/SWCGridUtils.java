// Stand-in for the vendor library's SWCGridUtils: locks and unlocks cells of an entry grid.
package kd.swc.hsbp.common.util;

import kd.bos.form.IClientViewProxy;

public final class SWCGridUtils {

    private SWCGridUtils() {
    }

    public static void lockCell(IClientViewProxy proxy, String entryKey, int[] rows, String[] fields, boolean lock) {
        proxy.invokeControlMethod(entryKey, "setCellLock", rows, fields, lock);
    }

    public static void lockCell(IClientViewProxy proxy, String entryKey, int[] rows, String field, boolean lock) {
        lockCell(proxy, entryKey, rows, new String[] {field}, lock);
    }
}

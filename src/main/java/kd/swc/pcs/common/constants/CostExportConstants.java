package kd.swc.pcs.common.constants;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Constants of the cost exports and imports.
 */
public final class CostExportConstants {

    /** The pool that reads the rows of an import file. */
    public static final ThreadPool COST_CFG_IMPORT_RESOLVE_POOL = ThreadPools.newFixedThreadPool("COST_CFG_IMPORT_RESOLVE_POOL", 4);
    /** The rows a streamed workbook keeps in memory. */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 1000;

    private CostExportConstants() {
    }
}

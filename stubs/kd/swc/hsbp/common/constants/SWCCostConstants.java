// Stand-in for the vendor library's SWCCostConstants: the ids of the cost source types (rows of
// the base data pcs_costsourcetype in the data files).
package kd.swc.hsbp.common.constants;

public final class SWCCostConstants {
    public static final Long COST_TYPE_DEPT = 1010L;
    public static final Long COST_TYPE_POST = 1020L;
    public static final Long COST_TYPE_EMP = 1030L;
    public static final Long COST_TYPE_ITEM = 1040L;
    public static final Long COST_TYPE_PAYROLLGRP = 1050L;
    public static final Long COST_TYPE_JOB = 1060L;
    public static final Long COST_TYPE_SALARYFILE = 1070L;
    public static final Long COST_TYPE_SALARYFILEITEM = 1080L;

    private SWCCostConstants() {
    }
}

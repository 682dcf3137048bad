package kd.swc.pcs.common.constants;

/**
 * Constants of the cost-setting import and export progress.
 */
public final class CostCfgImportConstants {

    /**
     * These are progress values in percent, kept as boxed Doubles.
     */
    public static final Double DOUBLE_ZERO = 0.0d;
    public static final Double DOUBLE_NINETY_NINE = 99.0d;
    public static final Double DOUBLE_HUNDRED = 100.0d;

    private CostCfgImportConstants() {
    }
}

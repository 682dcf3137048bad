package kd.swc.pcs.business.costcfg.dataimport.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.swc.pcs.business.costcfg.CostCfgExportHelper;

/**
 * Rules of the cost-setting import file.
 */
public final class CostCfgImportStrategy {

    private CostCfgImportStrategy() {
    }

    /** The columns every line must fill: the source, the kind of row and the proportion. */
    public static List<String> getCostCfgAllMustInputColumn() {
        // Returns a new mutable list on every call, so callers may add to it.
        return new ArrayList<>(Arrays.asList(CostCfgExportHelper.COL_SOURCE_NUMBER, CostCfgExportHelper.COL_COST_TYPE,
            CostCfgExportHelper.COL_PROPORTION));
    }
}

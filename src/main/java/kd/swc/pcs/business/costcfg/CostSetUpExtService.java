package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptArgs;
import kd.sdk.swc.hscs.service.api.ICostSetUpService;

/**
 * The default of the set-up extension point (ICostSetUpService#handleCostCfgDept): which
 * department setting applies to a person. By default the nearest configured department applies,
 * so it keeps no state and passes every candidate.
 */
public class CostSetUpExtService implements ICostSetUpService {

    /** The candidate department settings need no preparing by default. */
    @Override
    public void setCostTypeDeptInfo(CostCfgTypeDeptArgs args) {
        // nothing to prepare: the default check passes every candidate
    }

    /** A candidate passes unless it is not one of the candidates given before. */
    @Override
    public void checkCostTypeDept(CostCfgTypeDeptArgs args) {
        // With no candidate list or no selection, the result is left as it is; only a selection
        // outside the list fails the check.
        if (args.getCostCfgIdList() != null && args.getSelectedId() != null
            && !args.getCostCfgIdList().contains(args.getSelectedId())) {
            args.setCheckPass(Boolean.FALSE);
        }
    }
}

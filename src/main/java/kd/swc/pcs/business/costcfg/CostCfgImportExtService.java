package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService;
import kd.sdk.swc.pcs.common.events.CostCfgEvent;

/**
 * The default implementation of the import's extension point: the import keeps its own columns.
 */
public class CostCfgImportExtService implements ICostCfgImportExtService {

    /**
     * Leaves the event untouched, so every column the import built is kept exactly as it is.
     */
    @Override
    public void setCostCfgImportField(CostCfgEvent event) {
        // the event's columns stay as the import built them
    }
}

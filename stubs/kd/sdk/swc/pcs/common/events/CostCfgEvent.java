// Stand-in for the vendor SDK's CostCfgEvent: the import columns (key -> title).
package kd.sdk.swc.pcs.common.events;

import java.util.LinkedHashMap;

public class CostCfgEvent {

    private final LinkedHashMap<String, String> costCfgHeaders;

    public CostCfgEvent(String billFormId, LinkedHashMap<String, String> costCfgHeaders) {
        this.costCfgHeaders = costCfgHeaders;
    }

    public LinkedHashMap<String, String> getCostCfgHeaders() {
        return costCfgHeaders;
    }
}

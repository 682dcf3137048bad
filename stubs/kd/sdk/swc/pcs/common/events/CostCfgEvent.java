// Stand-in for the vendor SDK's CostCfgEvent: the bill and the import columns (key -> title).
package kd.sdk.swc.pcs.common.events;

import java.util.LinkedHashMap;

public class CostCfgEvent {

    private final String billFormId;
    private LinkedHashMap<String, String> costCfgHeaders;

    public CostCfgEvent(String billFormId, LinkedHashMap<String, String> costCfgHeaders) {
        this.billFormId = billFormId;
        this.costCfgHeaders = costCfgHeaders;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public LinkedHashMap<String, String> getCostCfgHeaders() {
        return costCfgHeaders;
    }

    public void setCostCfgHeaders(LinkedHashMap<String, String> costCfgHeaders) {
        this.costCfgHeaders = costCfgHeaders;
    }
}

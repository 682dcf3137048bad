// Stand-in for the vendor SDK's ICostCfgImportExtService: the extension point that may replace the
// columns of the cost-setting import.
package kd.sdk.swc.pcs.business.extpoint.costcfg;

import kd.sdk.swc.pcs.common.events.CostCfgEvent;

public interface ICostCfgImportExtService {

    void setCostCfgImportField(CostCfgEvent event);
}

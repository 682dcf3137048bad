// Stand-in for the vendor SDK's ICostSetUpService: the extension point of the cost set-up
// (which department setting applies).
package kd.sdk.swc.hscs.service.api;

import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptArgs;

public interface ICostSetUpService {

    void setCostTypeDeptInfo(CostCfgTypeDeptArgs args);

    void checkCostTypeDept(CostCfgTypeDeptArgs args);
}

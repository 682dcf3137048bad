// Stand-in for the vendor SDK's CostCfgTypeDeptArgs: the arguments of the department check of
// the set-up extension point (candidate department settings, the one chosen, whether it passes).
package kd.sdk.swc.hscs.common.events;

import java.util.List;

public class CostCfgTypeDeptArgs {

    private List<Long> costCfgIdList;
    private Long selectedId;
    private Boolean checkPass;

    public List<Long> getCostCfgIdList() {
        return costCfgIdList;
    }

    public void setCostCfgIdList(List<Long> costCfgIdList) {
        this.costCfgIdList = costCfgIdList;
    }

    public Long getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(Long selectedId) {
        this.selectedId = selectedId;
    }

    public Boolean getCheckPass() {
        return checkPass;
    }

    public void setCheckPass(Boolean checkPass) {
        this.checkPass = checkPass;
    }
}

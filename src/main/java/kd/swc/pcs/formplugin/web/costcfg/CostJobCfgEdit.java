/*
 * Fills a newly created job cost configuration with job-type cost settings, but only on the
 * current data page; history views keep their loaded values.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 职位成本设置编辑页面
 *
 */
public class CostJobCfgEdit extends SWCDataBaseEdit {

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Skipped on history pages, so only current data receives the defaults.
        if(BaseDataHisHelper.isCurrPage(this.getView())){
            CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_JOB);
        }
    }
}

/*
 * Fills a newly created cost configuration record with department-type cost settings through
 * CostCfgHelper. It does this only when BaseDataHisHelper reports that the view is the current
 * page.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public class CostDeptCfgEdit extends SWCDataBaseEdit {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if(BaseDataHisHelper.isCurrPage(this.getView())) {
			CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_DEPT);
		}

	}
	

}

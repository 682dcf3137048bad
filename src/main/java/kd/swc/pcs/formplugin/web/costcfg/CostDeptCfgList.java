/*
 * Lists cost configurations and limits them to the department source type. The new operation hands
 * off to CostCfgHelper, which opens a dialog. When a dialog with action id "pcs_costdeptcfg"
 * closes, its return data opens the department cost configuration form with a localized caption.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public class CostDeptCfgList extends SWCDataBaseList {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		// This filter is added after the inherited filters, so department-type rows are the only
		// ones that show.
		filters.add(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("donothing_new".equals(operateKey)) {
			// The list's class name goes to the helper so the dialog it opens can be traced back
			// to this list.
			CostCfgHelper.clickCostCfgAdd(getView(), CostDeptCfgList.class.getName());
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actId = e.getActionId();
		// Callbacks with any other action id are ignored here.
		if ("pcs_costdeptcfg".equals(actId)) {
			Object returnData = e.getReturnData();
			String deptName = ResManager.loadKDString("组织薪酬成本设置","CostDeptCfgList_1", "swc-pcs-formplugin", new Object[0]);
			CostCfgHelper.openCostCfgByType(returnData,"pcs_costdeptcfg",deptName,getView(),"adminorg");
		}
	}
}

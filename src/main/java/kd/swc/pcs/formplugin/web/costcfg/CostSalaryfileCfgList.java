/*
 * Narrows a list to salary-file cost settings and opens the cost-setting form for them. After the
 * "donothing_new" operation, new records go through CostCfgHelper.clickCostCfgAdd. When the
 * matching child window closes, its return data goes back to CostCfgHelper.openCostCfgByType with
 * a localized title and the type key "salaryfile".
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public class CostSalaryfileCfgList extends SWCDataBaseList {
	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The list returned here is the event's own filter list, so adding to it narrows the
        // query. Super runs first so its filters stay in place.
        List<QFilter> filters = e.getQFilters();
        //过滤数据上下文
        filters.add(new QFilter("sourcetype", "=" ,SWCCostConstants.COST_TYPE_SALARYFILE));
    }
	@Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    	super.filterContainerBeforeF7Select(args);
    }
    
	/**
     * 当执行对象操作后触发
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_new".equals(operateKey)) {//新建
        	CostCfgHelper.clickCostCfgAdd(this.getView(), CostSalaryfileCfgList.class.getName());
        }
    }
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actId = e.getActionId();
        // Only the callback with this action id is handled; any other closed child window is
        // ignored here.
        if ("pcs_costsalaryfilecfg".equals(actId)) {
        	Object returnData = e.getReturnData();
        	String salaryFileName= ResManager.loadKDString("薪资档案成本设置", "CostSalaryfileCfgList_1", "swc-pcs-formplugin", new Object[0]);
        	CostCfgHelper.openCostCfgByType(returnData, "pcs_costsalaryfilecfg", salaryFileName, this.getView(), "salaryfile");
        }
	}
}

/*
 * Lists job cost configurations by restricting the query to the job source type. The donothing_new
 * operation hands the add flow to CostCfgHelper, and when the pcs_costjobcfg dialog closes, its
 * return data is passed back to the helper to open the job cost form with a localized title.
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

/**
 * 职位成本设置列表
 *
 */
public class CostJobCfgList extends SWCDataBaseList {

	@Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        List<QFilter> filters= e.getQFilters();
        // Added to the existing filters, so the base list filters still apply.
        filters.add(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_JOB));
   	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("donothing_new".equals(operateKey)) {
        	// The list class name is passed along with the view.
        	CostCfgHelper.clickCostCfgAdd(this.getView(), CostJobCfgList.class.getName());
        }
   }
    
    /**
     * 处理弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
		String jobName;
		// 新增职位类别成本页面回调
        if("pcs_costjobcfg".equals(actId)) {
        	Object 	returnData = e.getReturnData();
        	jobName=ResManager.loadKDString("职位成本设置", "CostJobCfgList_1", "swc-pcs-formplugin");
        	// The job type text is passed to the helper together with the form id and title.
        	CostCfgHelper.openCostCfgByType(returnData, "pcs_costjobcfg", jobName, this.getView(),"job");
        }
    }

}

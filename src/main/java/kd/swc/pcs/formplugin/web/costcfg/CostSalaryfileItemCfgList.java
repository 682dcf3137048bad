/*
 * Shows only salary-file item cost settings, limits the salary item choices in the list filter
 * panel, and opens the cost-setting form for new records. The filter-panel hook adds
 * CostItemMapService's salary item filter, keyed by the list's bill form id, to the three source
 * fields. Creation goes through CostCfgHelper.clickCostCfgAdd. The "pcs_costsalaryitemcfg" child
 * window's return data is passed to CostCfgHelper.openCostCfgByType with the type key
 * "salaryitem".
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

public class CostSalaryfileItemCfgList extends SWCDataBaseList {
	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Adding to the event's own list narrows the query on top of the base filters from super.
        List<QFilter> filters = e.getQFilters();
        //过滤数据上下文
        filters.add(new QFilter("sourcetype", "=" ,SWCCostConstants.COST_TYPE_SALARYFILEITEM));
    }
	
	@Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    	super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The cast assumes this plugin is attached to a list view; the bill form id ties the
        // salary item filter to that form.
        IListView listView = (IListView) this.getView();
        String parentBillFormId = listView.getBillFormId();
        CostItemMapService service = new CostItemMapService();
        // Only source id, name and number get the extra filter; other fields keep whatever super
        // set.
        switch (fieldName) {
            case "source.id":
            case "source.name":
            case "source.number":
                service.addSalaryItemFilter(filters, parentBillFormId);
                break;
            default:
                break;
        }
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
        	CostCfgHelper.clickCostCfgAdd(this.getView(), CostSalaryfileItemCfgList.class.getName());
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actId = e.getActionId();
        if ("pcs_costsalaryitemcfg".equals(actId)) {
        	Object returnData = e.getReturnData();
        	String salaryFileItemName= ResManager.loadKDString("档案项目成本设置", "CostSalaryfileItemCfgList_1", "swc-pcs-formplugin", new Object[0]);
        	CostCfgHelper.openCostCfgByType(returnData, "pcs_costsalaryitemcfg", salaryFileItemName, this.getView(), "salaryitem");
        }
	}

}

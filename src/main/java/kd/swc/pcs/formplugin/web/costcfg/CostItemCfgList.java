/*
 * List plugin for item cost settings. It limits rows to the item source type and narrows the
 * source pickers in the filter container through CostItemMapService, using the list's bill form
 * id. It hands the new operation to CostCfgHelper with this class name, and opens the setting form
 * with source key salaryitem when a pcs_costitemcfg callback returns.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

public class CostItemCfgList extends SWCDataBaseList {


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        filters.add(new QFilter("sourcetype", QCP.equals, SWCCostConstants.COST_TYPE_ITEM));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The view is cast to IListView to read the bill form id, so this plugin must run on a
        // list view.
        IListView listView = (IListView) this.getView();
        String parentBillFormId = listView.getBillFormId();
        CostItemMapService service = new CostItemMapService();
        // Only the source id, name and number fields get the salary item filter; other fields keep
        // the base filters.
        switch (fieldName) {
            case "source.id":
            case "source.name":
            case "source.number":
                service.addSalaryItemCalFilter(filters, parentBillFormId);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_new".equals(operateKey)) {
            CostCfgHelper.clickCostCfgAdd(this.getView(), CostItemCfgList.class.getName());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        // Callbacks with other action ids are ignored.
        if ("pcs_costitemcfg".equals(actId)) {
            Object returnData = e.getReturnData();
            String itemName = ResManager.loadKDString("薪酬项目成本设置", "CostItemCfgList_1", "swc-pcs-formplugin", new Object[0]);
            CostCfgHelper.openCostCfgByType(returnData, "pcs_costitemcfg", itemName, this.getView(), "salaryitem");
        }
    }
}

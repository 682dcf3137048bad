/*
 * List plugin for payroll group cost settings. It limits rows to the payroll group source type and
 * hands the new operation to CostCfgHelper with this class name. It opens the setting form when a
 * pcs_costgroupcfg callback returns.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 薪资核算组成本设置
 */
public class CostGroupCfgList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Appended after the base filters, so every query also matches the payroll group source
        // type.
        filters.add(new QFilter("sourcetype", QCP.equals, SWCCostConstants.COST_TYPE_PAYROLLGRP));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_new".equals(operateKey)) {
            CostCfgHelper.clickCostCfgAdd(this.getView(), CostGroupCfgList.class.getName());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        // Callbacks with any other action id are ignored; the returned data is passed with a
        // localized title and source key payrollgrp.
        if ("pcs_costgroupcfg".equals(actId)) {
            Object returnData = e.getReturnData();
            String groupName = ResManager.loadKDString("薪资核算组成本设置", "CostGroupCfgList_1", "swc-pcs-formplugin", new Object[0]);
            CostCfgHelper.openCostCfgByType(returnData, "pcs_costgroupcfg", groupName, this.getView(), "payrollgrp");
        }
    }
}

/*
 * Edit plugin for payroll group cost settings: after a new record is created, and only when
 * BaseDataHisHelper reports the current page, it fills cost setting info for the payroll group
 * cost type.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public class CostGroupCfgEdit extends SWCDataBaseEdit {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_PAYROLLGRP);
        }
    }
}

/*
 * Edit plugin for personal cost settings. After a new record is created, and only when
 * BaseDataHisHelper reports the current page, it fills cost setting info for the employee cost
 * type. It then sets empposorgrel from the record named by the sourceid custom parameter.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public class CostEmpCfgEdit extends SWCDataBaseEdit {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_EMP);
            // 根据来源id带出人员任职关系id
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object sourceIdObj = formShowParameter.getCustomParam("sourceid");
            // sourceid must hold a numeric id, because its text form is parsed as a long.
            long empPosOrgRelId = CostCfgHelper.getEmpPosOrgRelId(Long.valueOf(String.valueOf(sourceIdObj)));
            this.getModel().setValue("empposorgrel", Long.valueOf(empPosOrgRelId));
        }
    }
}

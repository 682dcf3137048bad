/*
 * When a new salary-file item cost setting is created on the current page, fills in its
 * cost-setting info for the salary-file-item type. It also sets creatorobj from the "salaryfile"
 * custom param that the opener passed in.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public class CostSalaryfileItemCfgEdit extends SWCDataBaseEdit {
	@Override
	public void afterCreateNewData(EventObject e) {
        // Outside the current page nothing is prefilled, so creatorobj is not set here.
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            CostCfgHelper.setCostCfgInfo(this.getView(),SWCCostConstants.COST_TYPE_SALARYFILEITEM);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The "salaryfile" custom param must be a Long or absent. When absent, creatorobj is set
            // to null.
            Long salaryFileId= formShowParameter.getCustomParam("salaryfile");
            this.getModel().setValue("creatorobj",salaryFileId);        
        }

	}
}

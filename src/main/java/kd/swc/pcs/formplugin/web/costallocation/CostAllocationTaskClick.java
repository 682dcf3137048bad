/*
 * Opens the cost allocation progress form for a background task row: when the task is still
 * running or has ended, the inherited handling runs first, then a modal progress form is opened
 * unless one is already recorded. The private method builds the form's parameters from the task's
 * job form info plus the task id. The static method does the actual opening and picks a close
 * callback plugin from the parent list's bill form, so that the right list plugin is notified when
 * the progress form closes.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * 人事业务任务点击处理
 *
 */
public class CostAllocationTaskClick extends AbstractBizTaskClick {

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        // The running and ended paths differ only in the flag passed here, and that flag is not
        // read inside showProgressForm.
        showProgressForm(parentView,false);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView,true);
    }

    private void showProgressForm(IFormView parentView,boolean isTaskEnd) {
        // When isExistProgressForm reports true, nothing is opened, so repeated clicks do not
        // stack progress forms.
        if (this.isExistProgressForm()) {
            return;
        }
        Map<String, Object> paramsMap = HRBackgroundTaskHelper.getInstance()
                .getJobFormInfoByTaskId(this.getTaskId()).getParams();
        // The job form info may carry no params map, so an empty one is created to hold the task
        // id.
        if (paramsMap == null) {
            paramsMap = new HashMap<>(1);
        }
        paramsMap.put("taskId", this.getTaskId());
        FormShowParameter showParameter = showProgressForm(parentView, paramsMap);
        this.getMainView().sendFormAction(parentView);
        // The page id of the opened form is stored so the inherited existence check can find it on
        // later clicks.
        this.setProgressPageId(showParameter.getPageId());
    }


    /**
     * The close callback's action id is the progress form id. A parent that is not a list view, or
     * a list of any other bill form, gets no close callback, so no list plugin is notified on
     * close.
     */
    public static FormShowParameter showProgressForm(IFormView parentView, Map<String, Object> customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pcs_costallocationprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParams);
        String billFormId = null;
        if (parentView instanceof IListView) {
            IListView parentListView = (IListView) parentView;
            billFormId = parentListView.getBillFormId();
        }
        if ("pcs_costallocation".equals(billFormId)) {
            showParameter.setCloseCallBack(new CloseCallBack("kd.swc.pcs.formplugin.web.costallocation.CostAllocationList", "pcs_costallocationprog"));
        } else if ("pcs_costsetuprst".equals(billFormId)) {
            showParameter.setCloseCallBack(new CloseCallBack("kd.swc.pcs.formplugin.web.costsetup.CostSetUpList", "pcs_costallocationprog"));
        }
        parentView.showForm(showParameter);

        return showParameter;
    }
}

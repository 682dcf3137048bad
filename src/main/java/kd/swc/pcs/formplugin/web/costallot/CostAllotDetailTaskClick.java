/*
 * Handles clicks on background-task rows for cost allocation detail generation by opening the
 * "pcs_costallotdetailprog" progress form as a modal dialog. Running and finished tasks both open
 * the same form; the finished flag is passed along but has no effect on the form. The job's stored
 * parameters plus the background task id become the form's custom parameters, and the close
 * callback is chosen by the kind of parent list.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class CostAllotDetailTaskClick extends AbstractBizTaskClick {

    /**
     * 任务执行中单据行点击事件
     *
     * @param parentView 父页面
     */
    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView, false);
    }

    /**
     * 任务结束点击事件
     *
     * @param parentView 父页面
     */
    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    private void showProgressForm(IFormView parentView, boolean isTaskEnd) {
        // Returns early if a progress form already exists, so repeated clicks do not stack a
        // second modal dialog.
        if (isExistProgressForm()) {
            return;
        }
        // The parameters saved with the background job are used as custom parameters; a null map
        // is replaced by an empty one so the task id can still be added.
        Map<String, Object> paramsMap = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(this.getTaskId()).getParams();
        if (paramsMap == null) {
            paramsMap = new HashMap<>(1);
        }
        // The progress form uses "taskId" to detach itself from the task and to mark the task
        // aborted on termination.
        paramsMap.put("taskId", this.getTaskId());
        FormShowParameter showParameter = showProgressForm(parentView, paramsMap);
        // The main view sends the parent view's pending actions, including the form opening above.
        this.getMainView().sendFormAction(parentView);
        // The new page id is stored as the task's progress page, the same id the progress form
        // removes when it closes.
        this.setProgressPageId(showParameter.getPageId());
    }

    public static FormShowParameter showProgressForm(IFormView parentView, Map<String, Object> customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pcs_costallotdetailprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParams);
        // The close callback goes to the list plugin that matches the parent's bill form; a list
        // of any other bill form gets no callback, and a parent that is not a list always uses
        // CostAllotTaskList.
        if (parentView instanceof IListView) {
            IListView parentListView = (IListView) parentView;
            String billFormId = parentListView.getBillFormId();
            if ("pcs_allottask".equals(billFormId)) {
                showParameter.setCloseCallBack(new CloseCallBack(CostAllotTaskList.class.getName(), "pcs_costallotdetailprog"));
            } else if ("pcs_allotdetail".equals(billFormId)) {
                showParameter.setCloseCallBack(new CloseCallBack(CostAllotDetailList.class.getName(), "pcs_costallotdetailprog"));
            }
        } else {
            showParameter.setCloseCallBack(new CloseCallBack(CostAllotTaskList.class.getName(), "pcs_costallotdetailprog"));
        }
        parentView.showForm(showParameter);
        return showParameter;
    }
}

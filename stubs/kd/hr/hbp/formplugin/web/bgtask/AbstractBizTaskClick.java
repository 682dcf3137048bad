// Stand-in for the vendor library's AbstractBizTaskClick: what happens when the user clicks a
// background job's float ball: a running job and an ended one each have their handler.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.JobFormInfo;

public abstract class AbstractBizTaskClick {

    private String taskId;
    private IFormView mainView;

    /** The user clicks the job's float ball on the view. */
    public void click(String taskId, IFormView view) {
        this.taskId = taskId;
        this.mainView = view;
        JobFormInfo job = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(taskId);
        if (job != null && "RUNNING".equals(job.getStatus())) {
            excuteOnRunningTask(view);
        } else {
            excuteOnEndTask(view);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public boolean isExistProgressForm() {
        JobFormInfo job = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(taskId);
        return job != null && job.getProgressPageId() != null;
    }

    public void setProgressPageId(String pageId) {
        JobFormInfo job = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(taskId);
        if (job != null) {
            job.setProgressPageId(pageId);
        }
    }
}

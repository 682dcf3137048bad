// Stand-in for the vendor library's AbstractBizTaskClick: handles a click on a background task in
// the task centre, for a task still running or one that has ended.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import standin.Background;

public abstract class AbstractBizTaskClick {

    private String taskId;
    private IFormView mainView;

    /** The task clicked and the main view it was clicked on. */
    public void init(String taskId, IFormView mainView) {
        this.taskId = taskId;
        this.mainView = mainView;
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    /** The click: the running or the ended case, as the task centre knows the task. */
    public void click(IFormView parentView) {
        Background.TaskRecord record = Background.task(taskId);
        if (record != null && "RUNNING".equals(record.status)) {
            excuteOnRunningTask(parentView);
        } else {
            excuteOnEndTask(parentView);
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public boolean isExistProgressForm() {
        Background.TaskRecord record = Background.task(taskId);
        return record != null && record.progressFormOpen;
    }

    public void setProgressPageId(String pageId) {
        Background.TaskRecord record = Background.task(taskId);
        if (record != null) {
            record.progressFormOpen = true;
        }
    }
}

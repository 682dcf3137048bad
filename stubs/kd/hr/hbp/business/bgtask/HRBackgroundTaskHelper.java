// Stand-in for the vendor library's HRBackgroundTaskHelper: starts background tasks (the task
// class runs on a real thread), takes their progress feedback, ends them and remembers whether a
// task's progress form is open, as the task centre does.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;
import standin.Background;

public final class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Starts the job's task class in the background and gives the task id. */
    public String dispatch(JobFormInfo jobInfo, IFormView view) {
        Background.TaskRecord record = Background.newTask(jobInfo);
        CommonBizTask task;
        try {
            task = (CommonBizTask) Class.forName(jobInfo.getTaskClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(jobInfo.getTaskClassName(), e);
        }
        task.setTaskId(record.taskId);
        RequestContext context = RequestContext.get();
        Background.run(() -> {
            task.execute(context, jobInfo.getParams());
            if ("RUNNING".equals(record.status)) {
                record.status = "COMPLETED";
            }
        });
        return record.taskId;
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> params) {
        Background.feedback(taskId, progress, desc);
    }

    public void confirmEndTask(String taskId, String status) {
        Background.TaskRecord record = Background.task(taskId);
        if (record != null) {
            record.status = status;
        }
    }

    public void removeProgressPageId(IFormView mainView, String taskId) {
        Background.TaskRecord record = Background.task(taskId);
        if (record != null) {
            record.progressFormOpen = false;
        }
    }

    public JobFormInfo getJobFormInfoByTaskId(String taskId) {
        Background.TaskRecord record = Background.task(taskId);
        return record == null ? new JobFormInfo() : record.jobInfo;
    }
}

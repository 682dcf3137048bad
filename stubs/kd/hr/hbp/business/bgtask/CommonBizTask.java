// Stand-in for the vendor library's CommonBizTask: the base of a background task; its job runs
// execute on a thread and records the progress it feeds back.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class CommonBizTask {

    protected String taskId;

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        JobFormInfo job = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(taskId);
        if (job != null) {
            job.setProgress(progress);
        }
    }
}

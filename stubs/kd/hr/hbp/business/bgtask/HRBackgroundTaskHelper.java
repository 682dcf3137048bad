// Stand-in for the vendor library's HRBackgroundTaskHelper: dispatches background jobs (a task
// class run on a thread, a click class for the float ball), keeps their progress and ends them.
package kd.hr.hbp.business.bgtask;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.threads.ThreadPools;

public final class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final Map<String, JobFormInfo> jobs = new LinkedHashMap<>();

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Starts the job's task on a thread; gives the job's task id. */
    public synchronized String dispatch(JobFormInfo job, IFormView view) {
        String taskId = "bgtask" + (jobs.size() + 1);
        jobs.put(taskId, job);
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnce(taskId, () -> {
            try {
                CommonBizTask task = (CommonBizTask) Class.forName(job.getTaskClassName()).getDeclaredConstructor().newInstance();
                task.setTaskId(taskId);
                task.execute(context, job.getParams());
                if ("RUNNING".equals(job.getStatus())) {
                    job.setStatus("COMPLETED");
                }
            } catch (ReflectiveOperationException e) {
                job.setStatus("FAILED");
                throw new IllegalStateException(e);
            }
        });
        return taskId;
    }

    public synchronized JobFormInfo getJobFormInfoByTaskId(String taskId) {
        return jobs.get(taskId);
    }

    public synchronized Map<String, JobFormInfo> getJobs() {
        return new LinkedHashMap<>(jobs);
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> params) {
        JobFormInfo job = getJobFormInfoByTaskId(taskId);
        if (job != null) {
            job.setProgress(progress);
            job.setDesc(desc);
        }
    }

    public void removeProgressPageId(IFormView mainView, String taskId) {
        JobFormInfo job = getJobFormInfoByTaskId(taskId);
        if (job != null) {
            job.setProgressPageId(null);
        }
    }

    public void confirmEndTask(String taskId, String status) {
        JobFormInfo job = getJobFormInfoByTaskId(taskId);
        if (job != null) {
            job.setStatus(status);
        }
    }

    public synchronized void clear() {
        jobs.clear();
    }
}

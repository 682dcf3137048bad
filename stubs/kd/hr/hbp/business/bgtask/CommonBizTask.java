// Stand-in for the vendor library's CommonBizTask: the base of a background task; it runs on a
// thread of its own and reports its progress to the task centre.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import standin.Background;

public abstract class CommonBizTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress) {
        Background.feedback(taskId, progress, null);
    }
}

// Stand-in for the vendor library's JobFormInfo: a background job (float ball): its task and
// click classes, params, progress, text and status.
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Map;

public class JobFormInfo {

    private final String taskClassName;
    private final String clickClassName;
    private final String caption;
    private final Map<String, Object> params;
    private volatile int progress;
    private volatile String desc;
    private volatile String status = "RUNNING";
    private String progressPageId;

    public JobFormInfo(String taskClassName, String clickClassName, String caption, Map<String, Object> params) {
        this.taskClassName = taskClassName;
        this.clickClassName = clickClassName;
        this.caption = caption;
        this.params = params == null ? new HashMap<>() : params;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public String getCaption() {
        return caption;
    }

    public Map<String, Object> getParams() {
        return new HashMap<>(params);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}

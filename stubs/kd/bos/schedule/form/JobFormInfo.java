// Stand-in for the host platform's JobFormInfo: what a background job runs (its task class), the
// class that handles a click on it in the task centre, its caption and its params.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

public class JobFormInfo {

    private String taskClassName;
    private String clickClassName;
    private String caption;
    private Map<String, Object> params = new HashMap<>(16);

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

// Stand-in for the host platform's CloseCallBack: which plug-in of the parent view hears that a
// child closed, and under which action id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean isFor(IFormPlugin candidate) {
        return plugin == candidate || candidate.getClass().getName().equals(plugin);
    }
}

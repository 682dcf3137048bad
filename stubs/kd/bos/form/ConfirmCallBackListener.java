// Stand-in for the host platform's ConfirmCallBackListener: the id an answer comes back under,
// and the plug-in that hears it (all the view's plug-ins when none is named).
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (IFormPlugin) null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    private String pluginClassName;

    /** The answer goes to the view's plug-in of this class. */
    public ConfirmCallBackListener(String callBackId, String pluginClassName) {
        this(callBackId, (IFormPlugin) null);
        this.pluginClassName = pluginClassName;
    }

    /** Whether the plug-in hears the answer: the named one, or all when none is named. */
    public boolean isFor(IFormPlugin candidate) {
        if (pluginClassName != null) {
            return candidate.getClass().getName().equals(pluginClassName);
        }
        return plugin == null || plugin == candidate;
    }
}

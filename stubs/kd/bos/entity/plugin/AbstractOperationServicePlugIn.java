// Stand-in for the host platform's AbstractOperationServicePlugIn: an operation plug-in that the
// entity's metadata names ("opPlugins"); the stand-in host calls it before it stores the rows.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // nothing by default
    }
}

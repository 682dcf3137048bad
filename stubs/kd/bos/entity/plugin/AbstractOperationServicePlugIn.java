// Stand-in for the host platform's AbstractOperationServicePlugIn: an operation plug-in that the
// entity's metadata names for an operation ("opPlugins": key -> classes); the stand-in host calls
// it once the operation's checks have passed, before it stores the rows, then as the work begins.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // nothing by default
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // nothing by default
    }
}

// Stand-in for the host platform's TreeNodeEvent: the node of a tree the user clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private final Object nodeId;

    /**
     * This stub drops the parent node id, unlike the platform's event, which returns it.
     */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}

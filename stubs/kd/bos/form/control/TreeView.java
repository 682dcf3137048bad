// Stand-in for the host platform's TreeView: a tree control holding its nodes and the focused
// one. Clicking a node fires the registered TreeNodeClickListeners; each new look of the tree
// after a focus is recorded among what the view shows, as "tree: root [child, *focused]".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private String focusId;
    private String lastShown;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void deleteAllNodes() {
        roots.clear();
        focusId = null;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void focusNode(TreeNode node) {
        focusId = node.getId();
        String shown = "tree: " + render(roots);
        if (!shown.equals(lastShown) && view instanceof FormView) {
            ((FormView) view).shown.add(shown);
        }
        lastShown = shown;
    }

    private String render(List<TreeNode> nodes) {
        StringBuilder sb = new StringBuilder();
        for (TreeNode node : nodes) {
            sb.append(sb.length() > 0 ? ", " : "").append(node.getId().equals(focusId) ? "*" : "").append(node.getText());
            if (!node.getChildren().isEmpty()) {
                sb.append(" [").append(render(node.getChildren())).append(']');
            }
        }
        return sb.toString();
    }

    /** The user clicks a node of the tree. */
    public void treeNodeClick(String parentId, String nodeId) {
        for (TreeNodeClickListener listener : new ArrayList<>(nodeClickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The id of a node's parent, or null when the tree has no such node or it is a root. */
    public String parentOf(String nodeId) {
        List<TreeNode> level = roots;
        while (!level.isEmpty()) {
            List<TreeNode> next = new ArrayList<>();
            for (TreeNode node : level) {
                if (node.getId().equals(nodeId)) {
                    return node.getParentid();
                }
                next.addAll(node.getChildren());
            }
            level = next;
        }
        return null;
    }
}

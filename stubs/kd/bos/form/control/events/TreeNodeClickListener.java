// Stand-in for the host platform's TreeNodeClickListener: hears the clicks on a tree's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}

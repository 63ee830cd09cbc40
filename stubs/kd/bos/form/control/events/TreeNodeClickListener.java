// Stand-in for the host platform: listens to tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}

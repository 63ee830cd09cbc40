// Stand-in for the host platform: a tree control keeping its root nodes and node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void treeNodeClick(TreeNodeEvent e) {
        for (TreeNodeClickListener l : listeners) {
            l.treeNodeClick(e);
        }
    }
}

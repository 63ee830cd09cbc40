// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String parentid, id, text;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getParentid() {
        return parentid;
    }
}

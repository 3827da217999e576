// Stand-in for the platform's TreeListModel: the root of a tree list and its current node.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeListModel {
    // The default root ("0") and current node until a plug-in sets its own.
    private TreeNode root = new TreeNode("", "0", "");
    private Object currentNodeId = root.getId();
    private final TreeView treeView;

    TreeListModel(TreeView treeView) {
        this.treeView = treeView;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    // The current node counts as the tree's focused node until another node is focused.
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
        TreeNode node = root == null || currentNodeId == null ? null : root.getTreeNode(currentNodeId.toString());
        if (node != null) {
            treeView.focusNode(node);
        }
    }

    // Going back to the root changes only how the page looks, so nothing here keeps it.
    public void setGobackToRoot(boolean gobackToRoot) {
    }
}

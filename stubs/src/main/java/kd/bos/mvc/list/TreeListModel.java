// Stand-in for the platform's TreeListModel: the root of a tree list and its current node.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    // The default root ("0") and current node until a plug-in sets its own.
    private TreeNode root = new TreeNode("", "0", "");
    private Object currentNodeId = root.getId();
    private boolean gobackToRoot = true;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public boolean isGobackToRoot() {
        return gobackToRoot;
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }
}

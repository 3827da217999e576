// Stand-in for the platform's tree list view: the tree of a list page, its model, and the list it filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TreeListView {
    private final ListView view;
    private final TreeView treeView;
    private final TreeListModel treeModel;

    public TreeListView(ListView view, TreeView treeView) {
        this.view = view;
        this.treeView = treeView;
        this.treeModel = new TreeListModel(treeView);
        treeView.setHandlers(this::nodeClick, this::loadChildren);
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    // Reloads the root's children from the plug-ins, then the list.
    public void refreshTreeView() {
        if (treeModel.getRoot() != null) {
            loadChildren(treeModel.getRoot().getId());
        }
        view.refreshList();
    }

    // Asks the plug-ins for a node's children, sends them to the tree and keeps them under the node.
    public List<TreeNode> loadChildren(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(treeView, nodeId);
        view.fire(StandardTreeListPlugin.class, p -> p.refreshNode(e));
        List<TreeNode> children = e.getChildNodes();
        treeView.getLoaded().put(nodeId, children);
        TreeNode node = treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
        if (node != null && children != null) {
            node.setChildren(new ArrayList<>(children));
        }
        return children;
    }

    // A click on a node makes it current, tells the plug-ins, and filters the list by it.
    public void nodeClick(String parentId, String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(treeView, parentId, nodeId);
        view.fire(StandardTreeListPlugin.class, p -> p.treeNodeClick(e));
        buildTreeFilter();
        view.getBillList().refresh();
    }

    void buildTreeFilter() {
        Object nodeId = treeModel.getCurrentNodeId();
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        if (nodeId != null) {
            view.fire(StandardTreeListPlugin.class, p -> p.buildTreeListFilter(e));
        }
        view.getBillList().setTreeFilters(e.getQFilters());
    }

    // Sends the root and its first children once the page is bound.
    void load() {
        TreeNode root = treeModel.getRoot();
        if (root != null) {
            treeView.addNode(root);
            loadChildren(root.getId());
        }
    }
}

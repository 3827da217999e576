// Stand-in for the platform's StandardTreeListPlugin: a list with a tree on its left, and the tree events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;

public class StandardTreeListPlugin extends AbstractListPlugin {
    protected TreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof ListView) {
            treeListView = ((ListView) view).getTreeListView();
        }
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public TreeListModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    // Expanding a node loads its children.
    public void expendTreeNode(TreeNodeEvent e) {
        treeListView.getTreeView().expand(String.valueOf(e.getNodeId()));
    }

    public void search(SearchEnterEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }
}

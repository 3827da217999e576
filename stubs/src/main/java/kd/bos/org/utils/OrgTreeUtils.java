// Stand-in for the platform's lazy org tree helpers of list pages.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.host.Store;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class OrgTreeUtils {
    private OrgTreeUtils() {
    }

    // Finds the first org of the view (by id, or whose name or number holds the text), opens the path to it,
    // focuses it and, if asked, clicks it; tells the user when none matches.
    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        Map<Long, Long> parents = OrgViewUtils.parents(param.getOrgViewType());
        String text = param.getSearchText() == null ? "" : param.getSearchText().trim();
        Long found = null;
        for (Long id : parents.keySet()) {
            DynamicObject org = param.isSearchById() ? null : Store.get("bos_org", id);
            boolean match = param.isSearchById() ? String.valueOf(id).equals(text)
                    : org != null && (contains(org.getString("name"), text) || contains(org.getString("number"), text));
            if (match) {
                found = id;
                break;
            }
        }
        ListView view = param.getView();
        if (found == null) {
            view.showTipNotification("未找到匹配“" + text + "”的组织。");
            return;
        }
        TreeView tree = view.getTreeListView() == null ? null : view.getTreeListView().getTreeView();
        if (tree == null) {
            return;
        }
        List<Long> path = new ArrayList<>();
        for (Long up = parents.get(found); up != null && up != 0L && !path.contains(up); up = parents.get(up)) {
            path.add(0, up);
        }
        path.forEach(id -> tree.expand(String.valueOf(id)));
        TreeNode node = OrgUnitServiceHelper.node(parents, found, null);
        tree.focusNode(node);
        if (param.isClickNode()) {
            tree.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    // Whether the tree should follow the clicked list row: only when a row was clicked.
    public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent evt, IPageCache pageCache) {
        return evt.getCurrentListSelectedRow() != null;
    }

    private static boolean contains(String value, String text) {
        return value != null && !text.isEmpty() && value.contains(text);
    }
}

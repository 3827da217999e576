// Stand-in for the platform's org unit service: the root org and lazy org tree nodes of a view, from stored structures.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgViewUtils;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    // The root of the administrative view "01": the first org without a parent; 0 when there is none.
    public static long getRootOrgId() {
        return rootOf(OrgViewUtils.parents("01"));
    }

    // The node of param's org (its view root when id is 0) without children; null when not in the view or, if asked, out of range.
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Map<Long, Long> parents = OrgViewUtils.parents(param.getOrgViewType());
        long id = param.getId() == 0L ? rootOf(parents) : param.getId();
        if (!parents.containsKey(id)) {
            return null;
        }
        if (param.isBuildRootNodeInRange() && !visible(parents, id, param.getOrgRangeList())) {
            return null;
        }
        return node(parents, id, param.getOrgRangeList());
    }

    // The child nodes of param's org that are in range or above an org in range.
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, Long> parents = OrgViewUtils.parents(param.getOrgViewType());
        List<TreeNode> nodes = new ArrayList<>();
        for (Long child : OrgViewUtils.children(parents, param.getId())) {
            if (visible(parents, child, param.getOrgRangeList())) {
                nodes.add(node(parents, child, param.getOrgRangeList()));
            }
        }
        return nodes;
    }

    static long rootOf(Map<Long, Long> parents) {
        for (Map.Entry<Long, Long> e : parents.entrySet()) {
            if (e.getValue() == 0L || !parents.containsKey(e.getValue())) {
                return e.getKey();
            }
        }
        return 0L;
    }

    // In range, or an org above one in range (null range: every org).
    static boolean visible(Map<Long, Long> parents, long id, List<Long> range) {
        if (range == null || range.contains(id)) {
            return true;
        }
        for (Long r : range) {
            Long up = parents.get(r);
            for (int guard = 0; up != null && up != 0L && guard < 1000; guard++) {
                if (up == id) {
                    return true;
                }
                up = parents.get(up);
            }
        }
        return false;
    }

    public static TreeNode node(Map<Long, Long> parents, long id, List<Long> range) {
        DynamicObject org = Store.get("bos_org", id);
        Long parent = parents.get(id);
        TreeNode node = new TreeNode(parent == null || parent == 0L ? "" : String.valueOf(parent), String.valueOf(id),
                org == null ? String.valueOf(id) : org.getString("name"));
        node.setLeaf(OrgViewUtils.children(parents, id).stream().noneMatch(c -> visible(parents, c, range)));
        return node;
    }
}

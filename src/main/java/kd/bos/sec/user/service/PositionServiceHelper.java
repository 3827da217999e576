/*
 * Builds tree nodes of positions from the "bos_reportrelation" records of report types, loaded
 * through the cached business-data service. Each relation becomes one node whose parent is its
 * superior position. isHasRoot looks for relations whose superior position is 0 and stores one
 * such position's id on the instance. getRootId returns that id, so it is meaningful only after
 * isHasRoot has returned true on the same object.
 */
package kd.bos.sec.user.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@Deprecated
public class PositionServiceHelper {
    private static final String REPORT_TYPE_ID = "reporttype.id";
    private static final String POSITION_ID = "position.id";
    private static final String SUPERIOR_POSITION_ID = "superiorposition.id";
    private static final String POSITION_NAME = "position.name";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    /**
     * Holds the root position id found by the last successful isHasRoot call; it is null until
     * then and kept unchanged when a call finds no root.
     */
    private String rootId = null;

    public List<TreeNode> getAllNodes(long typeId) {
        List<Long> typeIds = new ArrayList<Long>(1);
        typeIds.add(typeId);
        return getAllNodes(typeIds);
    }

    public List<TreeNode> getAllNodes(List<Long> typeIds) {
        List<TreeNode> allNodes = new ArrayList<>(16);
        String selectProperties = "position,superiorposition";
        QFilter typeFilter = new QFilter(REPORT_TYPE_ID, "in", typeIds);
        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION, selectProperties, new QFilter[]{typeFilter});
        // No matching relations, null or empty, gives an empty list rather than null.
        if (CollectionUtils.isEmpty(relationMap)) {
            return allNodes;
        }
        Collection<DynamicObject> values = relationMap.values();
        values.forEach(e -> {
            allNodes.add(this.createTreeNode(e.getString(POSITION_ID), e.getString(SUPERIOR_POSITION_ID), e.getString(POSITION_NAME)));
        });
        return allNodes;
    }

    private TreeNode createTreeNode(String positionID, String supId, String text) {
        // TreeNode takes the parent id first, then the node's own id, then its display text.
        return new TreeNode(supId, positionID, text);
    }

    public boolean isHasRoot(long reportTypeId) {
        QFilter typeFilter = new QFilter(REPORT_TYPE_ID, "=", reportTypeId);
        // A superior position id of 0 marks a relation with no superior, i.e. a root of the tree.
        QFilter sPositionFilter = new QFilter(SUPERIOR_POSITION_ID, "=", 0L);
        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION, "position", new QFilter[]{typeFilter, sPositionFilter});
        if (relationMap.isEmpty()) {
            return false;
        }

        for(Map.Entry<Object, DynamicObject> entry : relationMap.entrySet()) {
            DynamicObject reportRelationObj = entry.getValue();
            DynamicObject positionObj = reportRelationObj.getDynamicObject("position");
            // When several roots exist, the field ends with whichever position the map iterates
            // last.
            this.rootId = positionObj.getString("id");
        }
        return true;
    }

    public String getRootId() {
        return this.rootId;
    }
}

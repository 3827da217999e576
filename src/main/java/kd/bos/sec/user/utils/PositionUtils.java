/*
 * Reads one report type's reporting relations from bos_reportrelation. It can return a position
 * together with every position below it, or a map of tree nodes keyed by position id.
 * getSubPositionIdIncludeGrand loads a position-to-superior map and inverts it into
 * superior-to-children lists. It then walks those lists depth first, using the result list itself
 * as the visited set so that cycles end. Query errors are logged as warnings and swallowed, so
 * callers get an empty or partly filled result instead of an exception.
 */
package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class PositionUtils {

    private final static Log log = LogFactory.getLog(PositionUtils.class);

    private static final String REPORT_TYPE_ID = "reporttype.id";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String POSITION_ID = "position.id";
    private static final String SUPERIOR_POSITION_ID = "superiorposition.id";
    private static final String POSITION_NAME = "position.name";
    private static final String SELECT_FIELDS = "position.id,position.name,position.enable,superiorposition.id";

    private PositionUtils() {
    }

    /**
     * 仅获取该岗位的下级岗位(支持汇报对象递归子下级,可节点循环存在,但递归不会出现死循环)
     *
     * @param typeId     汇报类型ID
     * @param positionId 根岗位ID
     * @return 岗位ID集合
     */
    public static List<Long> getSubPositionIdIncludeGrand(long typeId, long positionId) {
        //岗位ID与上级岗位datamap
        Map<Long, Long> positionToSPosition = new HashMap<>(512);
        // Each position keeps a single superior; if a position appears in several relation rows of
        // this type, the row read last wins.
        getPositionToSPosition(typeId, positionToSPosition);
        //岗位与下级岗位ids
        if (positionToSPosition.isEmpty()) {
            // With no relations at all, even the root is not returned, while a root that merely
            // has no children yields a one-element list below.
            return new ArrayList<>(0);
        }
        Map<Long, List<Long>> parentToSubPositionsMap = getParentToSubPositionsList(positionToSPosition);
        // The capacity is the number of relations, since each relation adds at most one id besides
        // the root.
        List<Long> subPositionIds = new ArrayList<>(positionToSPosition.size());
        // 组装自身id
        subPositionIds.add(positionId);
        List<Long> subordinatePositions = parentToSubPositionsMap.get(positionId);
        if (CollectionUtils.isEmpty(subordinatePositions)) {
            return subPositionIds;
        }
        // For example, with relations B under A, C under B and A under C, root A gives children
        // [B]. B is added and its children are [C], so C is added. C's children are [A], which is
        // already listed and is skipped, giving [A, B, C].
        getAllSubordinatePositions(parentToSubPositionsMap, subordinatePositions, subPositionIds);
        return subPositionIds;
    }

    /**
     * 获取全部岗位与上级岗位的datamap
     */
    private static void getPositionToSPosition(long typeId, Map<Long, Long> positionToSPosition) {
        QFilter typeFilter = new QFilter(REPORT_TYPE_ID, "=", typeId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("PositionUtils.getPositionToSPosition", BOS_REPORT_RELATION,
                "id," + POSITION_ID + "," + SUPERIOR_POSITION_ID, new QFilter[]{typeFilter}, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                long positionId = r.getLong(POSITION_ID);
                positionToSPosition.put(positionId, r.getLong(SUPERIOR_POSITION_ID));
            }
        } catch (Exception e) {
            log.warn("getPositionToSPosition is error：", e.getMessage(), e);
        }
    }

    /**
     * 组装岗位与下级岗位ids
     */
    private static Map<Long, List<Long>> getParentToSubPositionsList(Map<Long, Long> positionToSPosition) {
        Map<Long, List<Long>> parentToSubPositionsMap = new HashMap<>(positionToSPosition.size());
        for (Map.Entry<Long, Long> entry : positionToSPosition.entrySet()) {
            long positionId = entry.getKey();
            long sPositionId = entry.getValue();
            // Positions sharing a superior are grouped into one list under that superior's id; the
            // capacity of 256 applies to each list.
            List<Long> subPositionsList = parentToSubPositionsMap.computeIfAbsent(sPositionId, k -> new ArrayList<>(256));
            subPositionsList.add(positionId);
        }
        return parentToSubPositionsMap;
    }

    /**
     * Walks depth first and adds each child before its own descendants, so ids come out in
     * pre-order below the root. The shared result list is both the output and the record of
     * visited positions.
     */
    private static void getAllSubordinatePositions(Map<Long, List<Long>> parentToSubPositionsMap, List<Long> subordinatePositions, List<Long> subPositionIds) {
        for (long subordinatePositionId : subordinatePositions) {
            // 已处理过的岗位跳过,避免汇报关系成环时无限递归
            if (subPositionIds.contains(subordinatePositionId)) {
                continue;
            }
            // 将下级岗位添加到结果集
            subPositionIds.add(subordinatePositionId);
            // 递归查找下级岗位的下级岗位
            List<Long> subordinatePositionsList = parentToSubPositionsMap.get(subordinatePositionId);
            if (CollectionUtils.isEmpty(subordinatePositionsList)) {
                continue;
            }
            getAllSubordinatePositions(parentToSubPositionsMap, subordinatePositionsList, subPositionIds);
        }
    }

    /**
     * 获取汇报类型下的全部岗位节点
     */
    public static Map<String, TreeNode> getAllNodes(long typeId) {
        // Keys are position ids as strings; a position appearing in several rows keeps only the
        // node built from the last row.
        Map<String, TreeNode> allNodes = new HashMap<>(512);
        QFilter typeFilter = new QFilter(REPORT_TYPE_ID, "=", typeId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("PositionUtils.getAllReportRelation", BOS_REPORT_RELATION,
                SELECT_FIELDS, new QFilter[]{typeFilter}, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                String positionId = r.getString(POSITION_ID);
                allNodes.put(positionId, createTreeNode(positionId, r.getString(SUPERIOR_POSITION_ID), r.getString(POSITION_NAME)));
            }
        } catch (Exception e) {
            log.warn("getAllReportRelation is error：", e.getMessage(), e);
        }
        return allNodes;
    }

    private static TreeNode createTreeNode(String positionID, String supId, String text) {
        // The superior id becomes the node's parent id, the position id its id, and the position
        // name its text.
        TreeNode treeNode = new TreeNode(supId, positionID, text);
        // Every node is created as a leaf, and nothing in this class changes that for positions
        // that have subordinates.
        treeNode.setLeaf(true);
        return treeNode;
    }
}

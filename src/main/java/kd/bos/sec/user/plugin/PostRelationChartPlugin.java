/*
 * Drives a reporting-relationship chart form: a custom control receives a position tree built for
 * the selected report type, and an entry grid lists the enabled users holding a chosen position.
 * Custom params may preselect a report type and position on load; later the query and refresh
 * toolbar items and the control's clickPosition event feed the same paths. The tree from
 * PositionUtils.getAllNodes is linked into roots by parent id, and each node is tagged with its
 * user count and its total subordinate positions. The position F7 is limited to positions in
 * relations of the selected report type, so a report type must be chosen first.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.PositionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 汇报关系插件
 */
public class PostRelationChartPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final String TBL_QUERY = "tblquery";
    private static final String TOOL_BARAP1 = "toolbarap1";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String TBL_REFRESH = "tblrefresh";
    private static final String REPORT_TYPE = "reporttype";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String POSITION_ID = "position.id";
    private static final String SUPERIOR_POSITION_ID = "superiorposition.id";
    private static final String BOS_REPORT_TYPE = "bos_reporttype";
    private static final String BOS_POSITION = "bos_position";
    private static final String METHOD_NAME = "methodName";
    /**
     * Keys of each tree node's data map: u holds the number of distinct enabled users on the
     * position, p the number of positions below it at any depth.
     */
    private static final String ON_DUTY_PERSONNEL = "u";
    private static final String SUBORDINATE_POSITIONS = "p";

    @Override
    public void beforeBindData(EventObject e) {
        // Both maps go out in one call, with the report type first as in postData; a map is empty
        // when its custom param was not passed.
        CustomControl control = this.getView().getControl("customcontrolap");
        control.setData(new Object[]{getParams(REPORT_TYPE, BOS_REPORT_TYPE, "setData"), getParams("position", BOS_POSITION, "setPositionFocus")});
    }

    /**
     * Reads the custom param as an id, loads that entity from cache, stores it in the model field
     * of the same name, and returns the control method to call plus its value: the built chart
     * tree for the report type, or the id as text for the position. With no param the map stays
     * empty and the model is untouched; a non-numeric param makes parseLong throw.
     */
    private Map<String, Object> getParams(String customParamKey, String entityName, String methodName) {
        // 根据界面传入的参数加载对象，并生成前端控件所需的数据
        Map<String, Object> params = new HashMap<>(2);
        Object paramId = this.getView().getFormShowParameter().getCustomParam(customParamKey);
        if (paramId != null) {
            long id = Long.parseLong(paramId.toString());
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entityName,
                    new QFilter[]{new QFilter("id", "=", id)});
            this.getModel().setValue(customParamKey, obj);
            params.put(METHOD_NAME, methodName);
            if (customParamKey.equals(REPORT_TYPE)) {
                params.put("value", showChart(obj));
            } else {
                params.put("value", String.valueOf(id));
            }
        }
        return params;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit position = this.getControl("position");
        position.addBeforeF7SelectListener(this);
        this.addItemClickListeners(TOOL_BARAP1, TOOL_BARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        DynamicObject reportTypeObj = (DynamicObject)this.getModel().getValue(REPORT_TYPE);
        DynamicObject postObj = (DynamicObject)this.getModel().getValue("position");
        // Query warns when no report type is chosen, while refresh then does nothing; with a
        // report type both re-push the chart and, if a position is chosen, refill the user grid.
        if (TBL_QUERY.equals(itemKey)) {
            if (reportTypeObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇报类型。", "PostRelationChartPlugin_0", "bos-sec-user"));
                return;
            }
            postData(reportTypeObj, postObj);
        }
        if (TBL_REFRESH.equals(itemKey)) {
            if (reportTypeObj == null) {
                return;
            }
            postData(reportTypeObj, postObj);
        }
    }


    /**
     * Slot 0 always carries the chart tree; slot 1 carries the focus command only when a position
     * is chosen and is otherwise left null.
     */
    private void postData(DynamicObject reportTypeObj, DynamicObject postObj) {
        CustomControl control = this.getView().getControl("customcontrolap");
        Object[] param = new Object[2];
        Map<String, Object> treeParams = new HashMap<>(3);
        if (postObj != null) {
            Map<String, Object> focusParams = new HashMap<>(2);
            long positionId = postObj.getLong("id");
            getPeopleUnderPosition(positionId);
            //获取显示岗位
            focusParams.put(METHOD_NAME, "setPositionFocus");
            focusParams.put("value", String.valueOf(positionId));
            param[1] = focusParams;
        }
        treeParams.put(METHOD_NAME, "setData");
        treeParams.put("value", showChart(reportTypeObj));
        // The current time makes each payload differ even when the tree is unchanged.
        treeParams.put("randomKey", new Date());
        param[0] = treeParams;
        control.setData(param);
    }

    /**
     * Replaces the entry grid with one row per matching user entry. Only enabled users with an
     * entry on the position are loaded, and a user with several such entries gets several rows.
     */
    private void getPeopleUnderPosition(long positionId) {
        QFilter positionIdFilter = new QFilter("entryentity.post", "=", positionId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        String selectProperties = "name,number,entryentity.post,entryentity.dpt,entryentity.orgstructure";
        Map<Object, DynamicObject> userObjsMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectProperties, new QFilter[]{positionIdFilter, enableFilter});
        int i = 0;
        //填充数据
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        for (Map.Entry<Object, DynamicObject> entry : userObjsMap.entrySet()) {
            DynamicObject userObj = entry.getValue();
            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            // Rows for all of the user's entries are created up front and i points at the first
            // unfilled row. Example: three entries, only the second matching; the first deletes
            // row i and the others shift up, the second fills row i and moves i on, the third
            // deletes the new row i, leaving one row.
            this.getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());
            for (DynamicObject entryObj : entryEntity) {
                DynamicObject dptObj = entryObj.getDynamicObject("dpt");
                DynamicObject structureObj = entryObj.getDynamicObject("orgstructure");
                DynamicObject postObj = entryObj.getDynamicObject("post");
                // Only entries of this position with both a department and an org structure are
                // shown. Any other entry has its pre-created row removed.
                if (postObj != null && postObj.getLong("id") == positionId && dptObj != null && structureObj != null) {
                    String name = userObj.getString("name");
                    String number = userObj.getString("number");
                    String dptName = dptObj.getString("name");
                    String dptFullName = structureObj.getString("fullname");
                    this.getModel().setValue("name", name, i);
                    this.getModel().setValue("number", number, i);
                    this.getModel().setValue("dpt", dptName, i);
                    this.getModel().setValue("dptfullname", dptFullName, i);
                    i++;
                } else {
                    // 删除空行后，后续行前移到当前位置
                    this.getModel().deleteEntryRow("entryentity", i);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // Stays empty for any property other than position, and the id filter below is then built
        // from that empty list.
        List<Long> positionIds = new ArrayList<>(8);
        if ("position".equals(propName)) {
            QFilter[] qFilter = new QFilter[1];
            DynamicObject reportTypeObj = (DynamicObject)this.getModel().getValue(REPORT_TYPE);
            if (null == reportTypeObj) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇报类型。", "PostRelationChartPlugin_0", "bos-sec-user"));
                evt.setCancel(true);
                return;
            }
            // Only relations of the chosen report type are read, so the F7 offers positions of
            // that type's chart.
            qFilter[0] = new QFilter(REPORT_TYPE, "=", reportTypeObj.getLong("id"));
            positionIds = queryF7Select(qFilter);
        }

        QFilter idFilter = new QFilter("id", "in", positionIds);
        ListShowParameter listShowPara = (ListShowParameter)evt.getFormShowParameter();
        listShowPara.getListFilterParameter().setFilter(idFilter);
    }

    /**
     * Collects each relation's position id and, when set, its superior position id; a position in
     * several relations appears more than once. No matching relation gives an empty list.
     */
    private List<Long> queryF7Select(QFilter[] qFilter) {
        Map<Object, DynamicObject> idToRelationObj = BusinessDataServiceHelper
            .loadFromCache(BOS_REPORT_RELATION, "position,superiorposition", qFilter);
        if (idToRelationObj.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<Long> positionIds = new ArrayList<>(idToRelationObj.size());
        for (DynamicObject relationObj : idToRelationObj.values()) {
            long positionId = relationObj.getLong(POSITION_ID);
            positionIds.add(positionId);
            if (relationObj.get(SUPERIOR_POSITION_ID) != null) {
                positionIds.add(relationObj.getLong(SUPERIOR_POSITION_ID));
            }
        }
        return positionIds;
    }

    private List<TreeNode> showChart(DynamicObject reportTypeObj) {
        Map<String, TreeNode> allNodes = PositionUtils.getAllNodes(reportTypeObj.getLong("id"));
        return buildChildrenNodes(allNodes);
    }

    /**
     * Counts users for all positions in one query, links nodes into trees, then fills subordinate
     * totals from each non-leaf root down; leaf roots keep a total of 0. Keys must parse as long.
     */
    private List<TreeNode> buildChildrenNodes(Map<String, TreeNode> allNodes) {
        if (CollectionUtils.isEmpty(allNodes)) {
            return new ArrayList<>(0);
        }
        Set<Long> positionIds = allNodes.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
        Map<String, Set<Long>> userIds = getPeopleUnderPositionCount(positionIds);

        List<TreeNode> rootNodeList = getIntegrityNode(allNodes, userIds);
        if (CollectionUtils.isEmpty(rootNodeList)) {
            return rootNodeList;
        }
        for (TreeNode root : rootNodeList) {
            if (root.isLeaf()) {
                continue;
            }
            List<TreeNode> child = root.getChildren();
            if (!CollectionUtils.isEmpty(child)) {
                setChildNumber(root, child, child.size());
            }
        }
        return rootNodeList;
    }

    /**
     * Each node gets its user count and a subordinate total of 0 and is hung under its parent,
     * which is then marked non-leaf. A parent id of "0" marks a root; a node whose parent is
     * missing from the map is neither root nor child and drops out of the result.
     */
    private List<TreeNode> getIntegrityNode(Map<String, TreeNode> positionIdsMap, Map<String, Set<Long>> userIds) {
        List<TreeNode> rootNodeList = new ArrayList<>(8);
        for (Map.Entry<String, TreeNode> entry : positionIdsMap.entrySet()) {
            TreeNode treeNode = entry.getValue();
            // A position with no enabled user falls back to an empty set, giving a count of 0.
            Set<Long> positionUserIds = userIds.getOrDefault(treeNode.getId(), new HashSet<>(0));
            Map<String, Integer> positionAttribute = new HashMap<>(2);
            positionAttribute.put(ON_DUTY_PERSONNEL, positionUserIds.size());
            positionAttribute.put(SUBORDINATE_POSITIONS, 0);
            treeNode.setData(positionAttribute);
            if ("0".equals(treeNode.getParentid())) {
                rootNodeList.add(treeNode);
            } else {
                TreeNode parentNode = positionIdsMap.get(treeNode.getParentid());
                if (parentNode == null) {
                    continue;
                }
                parentNode.addChild(treeNode);
                parentNode.setLeaf(false);
            }
        }
        return rootNodeList;
    }

    /**
     * The total starts at the direct child count and adds each non-leaf child's own total, which
     * the recursive call stores first. Example: a root with children A, a leaf, and B, with two
     * leaf children: B gets 2, and the root gets 2 direct plus B's 2, which is 4. Leaf children
     * keep the 0 set in getIntegrityNode.
     */
    private void setChildNumber(TreeNode node, List<TreeNode> child, int childNumber) {
        for (TreeNode treeNode : child) {
            if (treeNode.isLeaf()) {
                continue;
            }
            List<TreeNode> childes = treeNode.getChildren();
            setChildNumber(treeNode, childes, childes.size());
            Map<String, Integer> positionAttribute = (Map<String, Integer>)treeNode.getData();
            childNumber += positionAttribute.getOrDefault(SUBORDINATE_POSITIONS, 0);
        }
        Map<String, Integer> positionAttribute = (Map<String, Integer>)node.getData();
        positionAttribute.put(SUBORDINATE_POSITIONS, childNumber);
    }

    /**
     * Maps each position id, as text, to the set of enabled users holding it; the set counts a
     * user listed twice on one position once. Every entry with a post is counted, so keys outside
     * the requested set can appear; callers only look up by node id.
     */
    private Map<String, Set<Long>> getPeopleUnderPositionCount(Set<Long> positionIds) {
        QFilter positionIdFilter = new QFilter("entryentity.post", "in", positionIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        Map<String, Set<Long>> userIdsMap = new HashMap<>(positionIds.size());

        Map<Object, DynamicObject> userObjsMap = BusinessDataServiceHelper
            .loadFromCache("bos_user", "id,entryentity.post", new QFilter[]{positionIdFilter, enableFilter});
        for (Map.Entry<Object, DynamicObject> entry : userObjsMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            long userId = dynamicObject.getLong("id");

            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryObj : entryEntity) {
                DynamicObject positionObj = entryObj.getDynamicObject("post");
                if (positionObj == null) {
                    continue;
                }

                String positionId = positionObj.getString("id");
                Set<Long> userIds = userIdsMap.computeIfAbsent(positionId, k -> new HashSet<>(userObjsMap.size()));
                userIds.add(userId);
            }
        }
        return userIdsMap;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The control reports a clicked position as its id in the event args; other events and
        // empty args are ignored.
        if (!e.getEventName().equals("clickPosition")) {
            return;
        }
        if (e.getEventArgs().isEmpty()) {
            return;
        }
        long positionId = Long.parseLong(e.getEventArgs());
        getPeopleUnderPosition(positionId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (REPORT_TYPE.equals(propName)) {
            // The F7's position list depends on the report type, so a new report type clears the
            // chosen position.
            this.getModel().setValue("position", "");
        }

    }
}

/*
 * Shows report relations as a position tree beside a list, both scoped to the report type picked
 * in the cmbstandardlst combo, whose value getReportType reads for almost every handler.
 * refreshNode rebuilds the tree from PositionUtils nodes for that type, and buildTreeListFilter
 * narrows the list to the focused position, its direct subordinates, or, with chkincludechild, all
 * its descendants. The root node's id is the type id itself, so comparing a node id with the type
 * id is how the root is detected throughout. Adding relations runs showPositionF7, then
 * closedCallBack, then addPosition, then addReportRelation; the toolbar adds, edits or deletes
 * report types behind permission checks, and closing those forms reloads the combo.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.PositionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Tree-list plugin whose tree holds positions of one report type and whose list holds the
 * bos_reportrelation rows for that type.
 */
public class ReportRelationListPlugin extends StandardTreeListPlugin {
    /**
     * Custom parameter name passed, set to true, to the position list opened by showPositionF7.
     */
    private static final String PARAM_IS_ORG_BASE_ADMIN = "isOrgBaseAdmin";
    /**
     * Set by filterContainerSearchClick and cleared by the next buildTreeListFilter, so that a
     * quick-filter search refreshes the list without the tree-node condition for exactly one
     * refresh.
     */
    private boolean isFilterContainerSearchClick;
    /**
     * Field name of the report-type reference, used both in list filters and when filling new
     * relation objects.
     */
    private static final String REPORT_TYPE = "reporttype";
    // 业务字段 - 汇报类型
    private static final String BOS_REPORT_TYPE = "bos_reporttype";
    // 权限点 -- 汇报类型--新增
    private static final String NEW_PERM = "47156aff000000ac";
    // 权限点 -- 汇报类型--修改
    private static final String EDIT_PERM = "4715a0df000000ac";
    // 权限点 -- 汇报类型--删除
    private static final String DELETE_PERM = "4715e1f1000000ac";
    /**
     * Keys of the tree toolbar buttons dispatched in treeToolbarClick.
     */
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    // 预置范围汇报类型的Id
    private static final long PRESET_TYPE_ID = 1690596074244322304L;
    // 业务对象
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    // 表单标识
    private static final String BOS_POST_RELATIONS_CHART = "bos_postrelationschart";
    // 标识
    private static final String REPORT_RELATION_CHART = "reportrelationchart";
    // 权限点 -- 岗位关系图 -- 查询
    private static final String QUERY_PERM = "47150e89000000ac";
    /**
     * Field name of a relation's superior position; the default list filter and addReportRelation
     * both use it.
     */
    private static final String SUPERIOR_POSITION = "superiorposition";
    /**
     * Key of the report-type combo; its value is a report type id string and drives the tree root,
     * list filter and toolbar visibility.
     */
    private static final String CMBSTANDARDLST = "cmbstandardlst";
    /**
     * Filter path to the related position's id, used to match list rows to tree nodes.
     */
    private static final String POSITION_ID = "position.id";
    /**
     * Position entity; also the close-callback action id for the position selection list.
     */
    private static final String BOS_POSITION = "bos_position";

    @Override
    public void initialize() {
        super.initialize();
        // 不刷新到顶层
        ((TreeListModel) this.getTreeModel()).setGobackToRoot(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("btnok");
    }

    /**
     * 初始化树
     * @param e
     */
    @Override
    public void initializeTree(EventObject e) {
        // The root id starts as the preset type id because afterCreateNewData also selects the
        // preset type in the combo, keeping root id and combo value equal.
        TreeNode root = new TreeNode("",
                String.valueOf(PRESET_TYPE_ID),
                ResManager.loadKDString("全部","ReportRelationListPlugin_0","bos-sec-user"));
        root.setChildren(new ArrayList<>(128));
        root.setIsOpened(true);
        this.getTreeModel().setRoot(root);
        // Making the root current means the first list load hits the root branch of
        // buildTreeListFilter and gets no position condition.
        this.treeListView.getTreeModel().setCurrentNodeId(root.getId());
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // A blank combo yields "0" from getReportType, so typeId can be 0 here; every node of the
        // chosen type is rebuilt on each refresh.
        long typeId = Long.parseLong(this.getReportType());
        // 当前树的结点Id
        String currentNodeId = e.getNodeId().toString();
        Map<String, TreeNode> allNodes = PositionUtils.getAllNodes(typeId);
        // 构造岗位树
        List<TreeNode> rootList = buildEntireTree(allNodes);
        if (CollectionUtils.isEmpty(rootList)) {
            return;
        }
        // 刷新根结点
        if(typeId == Long.parseLong(currentNodeId)){
            e.setChildNodes(rootList);
            return;
        }
        // Any other node is looked up in the freshly built map, and its children come from the
        // links buildEntireTree just made.
        TreeNode currentNode = allNodes.get(currentNodeId);
        if (currentNode == null) {
            return;
        }
        List<TreeNode> treeNodeList = currentNode.getChildren();
        e.setChildNodes(treeNodeList);
    }

    /**
     * Links the flat id-to-node map into a forest and returns its top-level nodes. A parentid of
     * "0" marks a top position, which is opened; any other node is added under its parent, and the
     * parent is marked non-leaf. A node whose parent id is not in the map is skipped and so
     * appears nowhere. Example: A(parent "0"), B(parent A), C(parent X, X absent) gives roots [A],
     * A's children [B], and C dropped.
     */
    private List<TreeNode> buildEntireTree(Map<String, TreeNode> allNodes) {
        // An empty or null map gives an empty list, which refreshNode treats as nothing to show.
        if(CollectionUtils.isEmpty(allNodes)){
            return new ArrayList<>(0);
        }
        List<TreeNode> rootNodes = new ArrayList<>(8);
        for(Map.Entry<String, TreeNode> entry : allNodes.entrySet()){
            TreeNode treeNode = entry.getValue();
            String parentId = treeNode.getParentid();
            // 收集根结点
            if("0".equals(parentId)){
                treeNode.setIsOpened(true);
                rootNodes.add(treeNode);
                continue;
            }
            // 将此结点保持到父结点的子列表中
            TreeNode parentNode = allNodes.get(parentId);
            if(parentNode == null){
                continue;
            }
            parentNode.addChild(treeNode);
            parentNode.setLeaf(false);
        }
        return rootNodes;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String typeId = this.getReportType();
        // Every list query is limited to the combo's report type; with a blank combo this filters
        // on 0.
        QFilter reportTypeListFilter = new QFilter(REPORT_TYPE,"=", Long.parseLong(typeId));
        e.getQFilters().add(reportTypeListFilter);
    }

    /**
     * 构造列表树过滤条件
     * @param evt
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        // Cancelling drops the framework's default tree filter; only the conditions added below
        // apply.
        evt.setCancel(true);
        // 调用了快速过滤后，本次刷新不再通过树结点过滤
        if(isFilterContainerSearchClick){
            isFilterContainerSearchClick = false;
            return;
        }
        String typeId = this.getReportType();
        // 树结点Id
        String nodeId = evt.getNodeId().toString();
        // Parsed before the root check; this works because the root id is the numeric type id.
        long positionId = Long.parseLong(nodeId);
        // 当前结点为根结点时，不生成任何过滤条件
        if (nodeId.equals(typeId)) {
            return;
        }

        // 包含下级时，按所有下级岗位过滤
        if (Boolean.TRUE.equals(this.getModel().getValue("chkincludechild"))) {
            List<Long> subPositionIds = PositionUtils.getSubPositionIdIncludeGrand(Long.parseLong(typeId), positionId);
            QFilter positionTreeListFilter = new QFilter(POSITION_ID, "in", subPositionIds);
            evt.addQFilter(positionTreeListFilter);
            return;
        }

        // Without it, rows match when the node is the row's own position or its superior. Example:
        // for node 100 this shows the relation of position 100 plus every relation whose superior
        // is 100.
        QFilter positionTreeListFilter = new QFilter(POSITION_ID, "=", positionId);
        QFilter sPositionTreeListFilter = new QFilter(SUPERIOR_POSITION, "=", positionId);
        evt.addQFilter(positionTreeListFilter.or(sPositionTreeListFilter));

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Set after the super call so the refresh that the search triggers sees the flag in
        // buildTreeListFilter and skips the tree condition.
        this.isFilterContainerSearchClick = true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A new report type invalidates the whole tree: all nodes are cleared and a fresh root
        // whose id is the new type id is installed, focused and refreshed, which lets refreshNode
        // load that type's positions.
        if (CMBSTANDARDLST.equals(propertyName)) {
            // 删除所有结点
            this.treeListView.getTreeView().deleteAllNodes();
            long typeId = Long.parseLong(this.getReportType());
            // The tblnew and tbldel controls are hidden while the preset type is selected and
            // shown for any other type.
            this.getView().setVisible(typeId != PRESET_TYPE_ID, "tblnew", "tbldel");
            TreeNode root = new TreeNode("",
                    String.valueOf(typeId), ResManager.loadKDString(
                    "全部","ReportRelationListPlugin_0","bos-sec-user"));
            String rootId = root.getId();
            root.setIsOpened(true);
            this.treeListView.getTreeModel().setRoot(root);
            this.treeListView.getTreeModel().setCurrentNodeId(rootId);
            this.treeListView.getTreeView().addNode(root);
            this.treeListView.refreshTreeView();
            return;
        }
        // Every other property change passes through the loading wrapper, but only chkincludechild
        // refreshes the tree, which re-runs buildTreeListFilter with or without descendants.
        BaseMessageUtils.showLoading(this.getView(), () -> {
            // 刷新树
            if("chkincludechild".equals(propertyName)) {
                this.treeListView.refreshTreeView();
            }
        });

    }

    /**
     * 在该插件的beforeDoOperation操作事件中，对点击触发的"openpositionlist"标识的操作进行截断处理;
     * 控制到相应的岗位F7界面中，并且把查询条件(选定汇报类型)带入其中，然后返回岗位F7界面后加入汇报关系;
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The source is cast to FormOperate, so this handler assumes every operation here comes
        // from a form operate.
        String operateKey = ((FormOperate)source).getOperateKey();
        // openpositionlist opens the position selector; the operation itself is not cancelled.
        if("openpositionlist".equals(operateKey)) {
            this.showPositionF7();
            return;
        }
        if (REPORT_RELATION_CHART.equals(operateKey)) {
            // The chart opens only for users holding the query permission on the chart form;
            // otherwise the operation is cancelled with an error.
            if (!hasPermission(QUERY_PERM, BOS_POST_RELATIONS_CHART)){
                this.getView().showErrorNotification(ResManager.loadKDString("无“岗位关系图”的“查询”权限，请联系管理员。", "ReportRelationListPlugin_2", "bos-sec-user"));
                args.setCancel(true);
                return;
            }
            this.showPositionRelChart();
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs eventArgs) {
        OperationResult operationResult = eventArgs.getOperationResult();
        // After a successful delete of relations, the focused node's parent is clicked and the
        // tree refreshed so the list reloads under that parent.
        if("delete".equals(eventArgs.getOperateKey())){
            if(operationResult.isSuccess()){
                Map<String, Object> focusNode = this.getFocusNode();
                String parentId = focusNode.get("parentid").toString();
                // A top-level position has parentid "0", which is not a tree node id; the root's
                // id, which is the type id, is used instead.
                if("0".equals(parentId)){
                    parentId = getReportType();
                }
                // 点击刷新项结点
                this.treeListView.getTreeView().treeNodeClick("",parentId);
                // 刷新树
                this.treeListView.refreshTreeView();
            }
        }
    }

    /**
     * Opens the position relation chart in a new main tab with the current report type and, if a
     * tree node has focus, that node's id as the position. With the root focused, the passed id is
     * the type id.
     */
    private void showPositionRelChart() {
        Object typeId = this.getModel().getValue("cmbstandardlst");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BOS_POST_RELATIONS_CHART);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("reporttype",typeId);
        Map<String, Object> focusNode = this.getFocusNode();
        if(focusNode != null){
            String positionId = focusNode.get("id").toString();
            formShowParameter.setCustomParam("position",positionId);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the position list for picking the positions to add as relations; its result returns to
     * closedCallBack under the bos_position action id, which routes it to addPosition. The combo's
     * report type is passed along as a custom parameter.
     */
    private void showPositionF7() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOS_POSITION, true);
        listShowParameter.setCustomParam(PARAM_IS_ORG_BASE_ADMIN,true);
        // 设置关闭回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BOS_POSITION));
        listShowParameter.setCustomParam(CMBSTANDARDLST, this.getModel().getValue(CMBSTANDARDLST));
        Map<String, Object> focusNode = this.getFocusNode();
        // "0" stands for no focused node, and in that case no exclusion filter is added.
        Object nodeId = "0";
        if(focusNode != null){
            nodeId = focusNode.get("id");
        }
        // Any other focused id, including the root's type id, is excluded from the selectable
        // positions.
        if(StringUtils.isNotBlank(nodeId) && !"0".equals(nodeId)){
            // 排除当前结点，免得自己成为自己的上级
            QFilter qFilter = new QFilter("id","not in", Long.valueOf(nodeId.toString()));
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 树工具点击事件
     *
     * @param e
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        // 当前单击的工具栏按钮
        Control ctl = (Control)e.getSource();
        // 当前选择的汇报类型
        String reportTypeId = this.getReportType();
        // Each button runs its action only if the user holds that button's permission on the
        // report type entity; otherwise only an error notification is shown.
        switch (ctl.getKey()) {
            // 新增
            case BTN_NEW:
                if(this.hasPermission(NEW_PERM,BOS_REPORT_TYPE)){
                    treeToolBarAddClick();
                }else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有汇报类型”新增“操作的功能权限，请联系管理员。", "ReportRelationListPlugin_3", "bos-sec-user"));
                }
                break;
            // 修改
            case BTN_EDIT:
                if(this.hasPermission(EDIT_PERM,BOS_REPORT_TYPE)){
                    treeToolBarEditClick(reportTypeId);
                }else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有汇报类型”修改“操作的功能权限，请联系管理员。", "ReportRelationListPlugin_4", "bos-sec-user"));
                }
                break;
            // 删除
            case BTN_DEL:
                if(this.hasPermission(DELETE_PERM,BOS_REPORT_TYPE)){
                    treeToolBarDeleteClick();
                }else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有汇报类型”删除“操作的功能权限，请联系管理员。", "ReportRelationListPlugin_5", "bos-sec-user"));
                }
                break;
            default:
        }
    }

    /**
     * 树工具 -- 添加
     */
    private void treeToolBarAddClick() {
        // Opens a blank report type form modally; closing it reaches closedCallBack as "addnew",
        // which reloads the combo so a newly saved type appears.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(BOS_REPORT_TYPE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCloseCallBack(new CloseCallBack(this,"addnew"));
        this.getView().showForm(parameter);
    }

    /**
     * 树工具 -- 编辑
     *
     * @param reportTypeId 汇报类型
     */
    private void treeToolBarEditClick(String reportTypeId) {
        // Opens the currently selected report type, by its id, for editing; the "edit" callback
        // reloads the combo so changed names and enable states show.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(BOS_REPORT_TYPE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setPkId(reportTypeId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCloseCallBack(new CloseCallBack(this,"edit"));
        this.getView().showForm(parameter);
    }

    /**
     * 树工具 -- 删除
     */
    private void treeToolBarDeleteClick() {
        // Only asks for confirmation; the actual checks and the delete run in confirmCallBack
        // under the "delete" callback id.
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("delete",this);
        String message = ResManager.loadKDString("您确认删除该汇报类型？", "ReportRelationListPlugin_6", "bos-sec-user");
        this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Delete,confirmListener);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        FormShowParameter parameter = e.getParameter();
        // 返回时,带入关闭回调事件标识
        parameter.setCloseCallBack(new CloseCallBack(this,"modify"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both report-type form callbacks rebuild the combo items while keeping the current
        // selection.
        if("addnew".equals(closedCallBackEvent.getActionId())){
            this.initializeCmbStandardList(this.getReportType());
            return;
        }
        if("edit".equals(closedCallBackEvent.getActionId())){
            this.initializeCmbStandardList(this.getReportType());
            return;
        }
        if(BOS_POSITION.equals(closedCallBackEvent.getActionId())){
            // The position selector returns the chosen rows; a null or empty result is ignored by
            // addPosition.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            this.addPosition(selectedRows);
            return;
        }
        if("modify".equals(closedCallBackEvent.getActionId())){
            Object returnData = closedCallBackEvent.getReturnData();
            // The bill form only triggers a tree move when it returns a map containing both
            // positionId and superiorPositionId.
            if(!(returnData instanceof Map)){
                return;
            }
            Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
            // 修改了岗位的上级岗位
            Object positionId = returnDataMap.get("positionId");
            Object newSuperiorPositionId = returnDataMap.get("superiorPositionId");
            if(positionId == null || newSuperiorPositionId == null){
                return;
            }
            // 被移动的岗位结点Id
            String pId = positionId.toString();
            // 新上级岗位结点Id
            String newParentId = newSuperiorPositionId.toString();
            TreeNode rootNode = this.getTreeModel().getRoot();
            if(rootNode == null){
                return;
            }
            // 被移动岗位结点
            TreeNode currentNode = rootNode.getTreeNode(pId);
            if(currentNode == null){
                return;
            }

            // If the superior is unchanged, or the new parent is not loaded in the tree, nothing
            // is moved.
            if(newParentId.equals(currentNode.getParentid())){
                return;
            }
            // 新上级岗位结点
            TreeNode newParentNode = rootNode.getTreeNode(newParentId);
            if(newParentNode == null){
                return;
            }
            // The node's parent id is updated first so the node carries its new parent when it is
            // added back to the view.
            currentNode.setParentid(newParentId);
            TreeView treeView = this.getTreeListView().getTreeView();

            // The node is removed from both the view and the root's model before being added under
            // the new parent, so it is not left in two places.
            treeView.deleteNode(pId);
            rootNode.deleteChildNode(pId);

            newParentNode.addChild(currentNode);
            treeView.addNode(currentNode);
            this.getTreeListView().refreshTreeView();
        }
    }

    /**
     * 注册确认回调事件
     * @param event 消息框关闭事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Runs only for a Yes answer to the report type delete confirmation.
        if (event.getResult() == MessageBoxResult.Yes
                && "delete".equals(event.getCallBackId())) {
            BillList billList = this.getControl("billlistap");
            long reportTypeId = Long.parseLong(this.getReportType());
            // The preset type can never be deleted, whatever the list holds.
            if (PRESET_TYPE_ID == reportTypeId) {
                this.getView().showErrorNotification(ResManager.loadKDString("预置数据不允许删除。", "ReportRelationListPlugin_7", "bos-sec-user"));
                return;
            }
            // 列表里还存在数据时不允许删除
            if (billList.queryBillDataCount() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该汇报类型下还存在岗位，不能删除。", "ReportRelationListPlugin_8", "bos-sec-user"));
                return;
            }
            List<Long> ids = new ArrayList<>(1);
            ids.add(reportTypeId);
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "delete",BOS_REPORT_TYPE,ids.toArray(new Long[0]), OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportRelationListPlugin_9", "bos-sec-user"));
                // 当前选择的汇报类型
                this.getModel().setValue(CMBSTANDARDLST,String.valueOf(PRESET_TYPE_ID));
                // 初始化下拉控件
                this.initializeCmbStandardList(String.valueOf(PRESET_TYPE_ID));

            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * 给结点岗位添加汇报关系
     * @param selectedRows 行集合
     */
    private void addPosition(ListSelectedRowCollection selectedRows) {
        // Builds one relation per selected position under the focused tree node. When the root is
        // focused, the superior stays 0 and the new relations get no superior position.
        if(selectedRows == null || selectedRows.isEmpty()){
            return;
        }
        Map<String, Object> focusNode = this.getFocusNode();
        if(CollectionUtils.isEmpty(focusNode)){
            return;
        }
        // Sized one larger than the selection to hold the superior's id as well, so both load in
        // one batch.
        List<Long> positionIdList = new ArrayList<>(selectedRows.size() + 1);
        // 收集选中的岗位Id
        for(ListSelectedRow row : selectedRows){
            long positionId = Long.parseLong(row.getPrimaryKeyValue().toString());
            positionIdList.add(positionId);
        }
        long superiorPositionId = 0;
        // 添加选择的上级岗位
        String typeId = this.getReportType();
        String focusNodeId = focusNode.get("id").toString();
        if(focusNodeId.equals(typeId)){
            // 未选择上级，不收集上级岗位ID
            addReportRelation(selectedRows, positionIdList, typeId, superiorPositionId);
            return;
        }

        // 给当前结点添加一个岗位
        superiorPositionId = Long.parseLong(focusNodeId);
        positionIdList.add(superiorPositionId);
        addReportRelation(selectedRows, positionIdList, typeId, superiorPositionId);

    }

    /**
     * 新增汇报关系
     * @param selectedRows 被选中的岗位
     * @param positionIdList 岗位Id
     * @param typeId 选中的汇报类型
     * @param superiorPositionId 上级岗位Id
     */
    private void addReportRelation(ListSelectedRowCollection selectedRows, List<Long> positionIdList,
                                   String typeId, long superiorPositionId) {
        // Loads the selected positions and the superior in one call; if none load, or the report
        // type is missing, nothing is saved.
        Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper.loadFromCache(positionIdList.toArray(), BOS_POSITION);
        if(CollectionUtils.isEmpty(positionObjMap)){
            return;
        }
        DynamicObject reportTypeObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_TYPE,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(typeId))});
        if(reportTypeObj == null){
            return;
        }
        // With superior id 0, the lookup is done with key 0, which the batch load was not given.
        DynamicObject superiorPositionObj = positionObjMap.get(superiorPositionId);
        List<DynamicObject> reportRelationObjList = new ArrayList<>(selectedRows.size());
        // Each relation gets the report type, the selected position looked up by the row's primary
        // key, and the shared superior.
        for(ListSelectedRow row : selectedRows){
            DynamicObject positionObj = positionObjMap.get(row.getPrimaryKeyValue());
            DynamicObject reportRelationObj = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
            reportRelationObj.set(REPORT_TYPE,reportTypeObj);
            reportRelationObj.set("position",positionObj);
            reportRelationObj.set(SUPERIOR_POSITION,superiorPositionObj);
            reportRelationObjList.add(reportRelationObj);
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "save", BOS_REPORT_RELATION,reportRelationObjList.toArray(new DynamicObject[0]),OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("新增成功。", "ReportRelationListPlugin_10", "bos-sec-user"));
        } else {
            this.getView().showOperationResult(operationResult);
        }
        // The tree is refreshed whether or not the save succeeded.
        this.treeListView.refreshTreeView();
    }

    /**
     * 功能权限校验
     *
     * @param perm 权限点
     * @param entityName 操作的业务实体
     * @return 是否有该权限
     */
    private boolean hasPermission(String perm, String entityName) {
        // Checks the current user's permission for the entity within the app this form was opened
        // under.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(), entityName, perm);
    }

    /**
     * 获取焦点结点
     * @return 焦点结点
     */
    private Map<String, Object> getFocusNode() {
        // Returns the tree view's focused node as a map with keys like "id" and "parentid";
        // callers check for null, except afterDoOperation and addReportRelation's caller after its
        // own emptiness check.
        return this.treeListView.getTreeView().getTreeState().getFocusNode();
    }

    /**
     * 单据列表超链接点击时，校验管理员的行政组织管辖范围
     * @param args 超链接点击事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Before a row's link opens, an admin user is stopped if the row's position belongs to a
        // department outside the admin's charge. Non-admin users pass without this check.
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        Long focusRowPkId = (Long) billList.getFocusRowPkId();
        QFilter idFilter = new QFilter("id", "=", focusRowPkId);
        String selectProperties = "position,superiorposition";
        DynamicObject relationObj = BusinessDataServiceHelper.loadSingleFromCache(
                BOS_REPORT_RELATION, selectProperties, new QFilter[] {idFilter});
        if(relationObj == null){
            return;
        }
        // The position's department id is read before the admin check, so this path expects each
        // position to carry a department.
        DynamicObject positionObj = relationObj.getDynamicObject("position");
        DynamicObject dptObj = positionObj.getDynamicObject("dpt");
        long dptId = dptObj.getLong("id");
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if(!isAdmin){
            return;
        }
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrgWithParaMap(
                RequestContext.get().getCurrUserId(),
                "01",
                false,
                null);
        // 管理员的行政管控范围为所有
        if(hasPermOrgResult.hasAllOrgPerm()){
            return;
        }
        // 管理员是否在该岗位所属的行政组织有行政管控范围
        if(!hasPermOrgResult.getHasPermOrgs().contains(dptId)){
            this.getView().showErrorNotification(ResManager.loadKDString("该岗位不在管理员的行政组织管辖范围内。", "ReportRelationListPlugin_12", "bos-sec-user"));
            args.setCancel(true);
        }
    }

    /**
     * 新建数据后，初始化汇报类型下拉选项
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // New data starts on the preset type, matching the root id set in initializeTree.
        this.initializeCmbStandardList(String.valueOf(PRESET_TYPE_ID));

        // 将"新增"以及"删除"的控件设置为不可见
        this.getView().setVisible(false, "tblnew", "tbldel");
    }

    /**
     * 树和列表联动
     * @param evt
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // The default row-click handling is cancelled; the click instead focuses the tree node of
        // the row's position.
        evt.setCancel(true);
        // 获取当前选中的行，主键值
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if(row == null){
            return;
        }
        Object id = row.getPrimaryKeyValue();
        // Any missing link (relation, position, tree root or a node for that position) ends the
        // sync silently, since the position may not be loaded in the tree.
        DynamicObject reportRelationObj = BusinessDataServiceHelper.loadSingleFromCache(id, BOS_REPORT_RELATION);
        if(reportRelationObj == null){
            return;
        }
        DynamicObject positionObj = reportRelationObj.getDynamicObject("position");
        if(positionObj == null){
            return;
        }
        String focusNodeId = positionObj.getString("id");
        TreeNode root = this.getTreeModel().getRoot();
        if(root == null){
            return;
        }
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        if(focusNode == null){
            return;
        }
        this.treeListView.getTreeView().focusNode(focusNode);
        // 同步树模型的当前结点
        this.treeListView.getTreeModel().setCurrentNodeId(focusNodeId);
    }

    /**
     * 初始化汇报类型组合框值
     * @param reportTypeId 汇报类型标识
     */
    private void initializeCmbStandardList(String reportTypeId) {
        // Rebuilds the combo from every report type, then selects reportTypeId without raising a
        // change event.
        ComboEdit combo = this.getControl(CMBSTANDARDLST);
        String selectProperties = "number,name,enable";
        Map<Object, DynamicObject> reportTypeMap = BusinessDataServiceHelper.loadFromCache(
                BOS_REPORT_TYPE, selectProperties, null);
        // 初始化期间设置值，不触发值改变事件
        this.getModel().beginInit();
        List<ComboItem> items = new ArrayList<>(reportTypeMap.size());
        for(DynamicObject reportTypeObj : reportTypeMap.values()){
            ComboItem item = new ComboItem();
            String id = reportTypeObj.getString("id");
            String name = reportTypeObj.getString("name");
            String number = reportTypeObj.getString("number");
            String caption = name + " " + number;
            boolean enable = reportTypeObj.getBoolean("enable");
            if(!enable){
                // 被禁用时，设置的图片
                item.setImageKey("/icons/pc/state/disable30_30.png");
            }else{
                // 启用时，设置的字体符号
                item.setImageKey("kdfont kdfont-tongguo3");
            }
            item.setValue(id);
            item.setCaption(new LocaleString(caption));
            items.add(item);
        }
        combo.setComboItems(items);
        // Set between beginInit and endInit, so propertyChanged does not rebuild the tree here;
        // updateView then pushes the new items and value to the client.
        this.getModel().setValue(CMBSTANDARDLST,reportTypeId);
        this.getModel().endInit();
        this.getView().updateView(CMBSTANDARDLST);
    }

    /**
     * 获取组合框当前选中的值
     * @return 汇报类型Id
     */
    private String getReportType(){
        // The combo value is a type id string; an empty value maps to "0", which Long.parseLong
        // accepts, so callers get 0 instead of an exception.
        Object reportType = this.getModel().getValue(CMBSTANDARDLST);
        if(ObjectUtils.isEmpty(reportType)){
            return "0";
        }
        return reportType.toString();
    }
}

/*
 * Drives a position list that sits beside a lazily loaded organization tree. The tree root comes
 * from the form's custom parameters, and children are fetched on demand within the orgs the
 * current admin is in charge of. Clicking a node filters the list by that department, or by the
 * department and its sub-orgs when "chkincludechild" is ticked. Clicking a row moves the tree
 * focus to that position's department. The set and cancel main-position operations save the
 * selected positions with a superior taken from report relations. One piece of shared state,
 * isFilterContainerSearchClick, is set by filterContainerSearchClick and cleared by the next
 * buildTreeListFilter.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Implements ListRowClickListener so that listRowClick can replace the default row-click behaviour
 * with a tree focus.
 */
public class PositionTreeListPlugin extends StandardTreeListPlugin implements ListRowClickListener {

	private static final Log log = LogFactory.getLog(PositionTreeListPlugin.class);
	/**
	 * Set when the filter container search is clicked and cleared by the next buildTreeListFilter,
	 * so exactly one tree filter build is skipped.
	 */
	private boolean isFilterContainerSearchClick;

	private static final String DPT = "dpt";
	private static final String BOS_POSITION = "bos_position";
	/**
	 * Permission item passed to checkPermission for bos_reportrelation before the
	 * reporting-relationship list is opened.
	 */
	private static final String QUERY_PERM = "47150e89000000ac";
	private static final String REPORTING_RELATIONSHIP = "reportingrelationship";
	private static final String BOS_REPORT_RELATION = "bos_reportrelation";

	private static final String SET_MAIN_POSITION = "setmainposition";
	private static final String CANCEL_MAIN_POSITION = "cancelmainposition";
	/* 字段名 */
	private static final String IS_MAIN_POSITION = "ismainposition";
	/**
	 * Report type that getPositionToSPosition matches; only relations of this type supply superior
	 * positions.
	 */
	private static final long PRESET_TYPE_ID = 1690596074244322304L;
	private static final String SUPERIOR_POSITION = "superiorposition";

	@Override
	public void initialize() {
		super.initialize();
		((TreeListModel) getTreeModel()).setGobackToRoot(false);
	}

	@Override
	public void initializeTree(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		log.info("【岗位查询】初始化参数：" + customParams);
		// Replaces a missing parameter map with an empty one so that initRootNode can call get
		// without a null check.
		if (customParams == null) {
			customParams = new HashMap<>(0);
		}
		// 初始化根节点
		initRootNode(customParams);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		TreeNode root = getTreeModel().getRoot();
		if (root != null) {
			getTreeListView().getTreeView().focusNode(root);
		}
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// 替换默认实现
		e.setCancel(true);
		// The refresh that a filter container search starts adds no department filter from the tree
		// node; the next tree click filters again.
		if (isFilterContainerSearchClick) {
			// 点击筛选条件搜索
			isFilterContainerSearchClick = false;
			return;
		}
		// The node id is the org id as text, so parseLong fails on a non-numeric id.
		String nodeId = e.getNodeId().toString();
		QFilter treeListFilter = null;
		long orgId = Long.parseLong(nodeId);
		Object value = this.getModel().getValue("chkincludechild");
		// With the box ticked, the system root org adds no department filter, so positions of all
		// departments show. Any other org is expanded to its sub-orgs, and with the box clear only
		// dpt equal to the node id matches.
		if (Boolean.parseBoolean(value.toString())) {
			// 选中
			if (OrgUnitServiceHelper.getRootOrgId() != orgId) {
				treeListFilter = getNotRootNodeFilter(orgId);
			}
		} else {
			// 未选中
			treeListFilter = new QFilter(DPT, "=", orgId);
		}
		e.addQFilter(treeListFilter);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Lookup lists skip the admin org filter entirely.
		if (((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()) {
			return;
		}
		// 非管理员不处理筛选条件
		boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if (!isAdmin) {
			return;
		}

		// When the admin lacks permission on all orgs, the list is narrowed to positions whose dpt
		// is one of the orgs returned here.
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(),
				"01", false, null);
		// 如果有部门的全查询权限，则不需要处理组织过滤
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			QFilter idFilter = new QFilter("dpt", "in", hasPermOrgResult.getHasPermOrgs());
			e.getQFilters().add(idFilter);
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		isFilterContainerSearchClick = true;
	}

	/**
	 * 树节点点击事件
	 * 
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		Object nodeId =  e.getNodeId();
		// Queries the clicked node's children under its parent id, which loads the branch through
		// refreshNode when needed.
		treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()), String.valueOf(nodeId));
	}

	/**
	 * 重新加载树节点
	 * 
	 */
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		// Each refresh builds a fresh OrgTreeParam, so children are limited to the same admin org
		// range as the root.
		e.setChildNodes(refreshNodeChildren(nodeId, getOrgUnitTreeParam()));
	}

	@Override
	public void expendTreeNode(TreeNodeEvent e) {
		treeListView.getTreeView().expand(e.getNodeId().toString());
	}

	@Override
	public void search(SearchEnterEvent e) {
		// Blank search text leaves the tree unchanged.
		if (StringUtils.isBlank(e.getText()))
			return;

		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(e.getText(), (ListView) getView(), "01");
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// Cancels the default row click; the row's department is searched only when
		// focusTreeNodeAfterListRowClick, using the page cache, returns true.
		evt.setCancel(true);
		if(!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, getPageCache()))
			return;
		ListSelectedRow row = evt.getCurrentListSelectedRow();

		QFilter pkFilter = new QFilter("id", "=", row.getPrimaryKeyValue());
		DynamicObject positionObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_POSITION,
				new QFilter[]{pkFilter});
		// A position with no department leaves the tree focus where it is; otherwise the
		// department id is searched by id in the lazy tree.
		DynamicObject dptObj = positionObj.getDynamicObject(DPT);
		if(dptObj == null)
			return;
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(dptObj.getString("id"), (ListView) getView(), "01");
		searchParam.setSearchById(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		// Toggling include-child re-clicks the focused node, so buildTreeListFilter runs again
		// with the new checkbox value.
		BaseMessageUtils.showLoading(this.getView(), () -> {
			if ("chkincludechild".equals(proName)) {
				TreeView tv = treeListView.getTreeView();
				Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
				if (focusMap != null) {
					tv.treeNodeClick(String.valueOf(focusMap.get("parentid")),
							String.valueOf(focusMap.get("id")));
				}
			}
		});
	}

	/**
	 * 获取组织及其所有下级组织的部门过滤条件
	 *
	 * @param orgId
	 * @return
	 */
	private QFilter getNotRootNodeFilter(long orgId) {
		// A one-element list is passed so the helper returns the sub-org ids of this org, which
		// then feed the dpt "in" filter.
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(orgId);
		List<Long> orgIncludeSubs = OrgViewUtils.getSubOrgIdIncludeGrand("01", orgIds, true, null);
		QFilter treeListFilter = new QFilter(DPT, "in", orgIncludeSubs);
		return treeListFilter;
	}

	/**
	 * 初始化左侧树根节点
	 *
	 */
	private void initRootNode(Map<String, Object> customParams) {
		// Zero asks getTreeRootNodeById for the default root.
		long rootOrgId = 0L;
		Object paramInitRootOrgId = customParams.get("initRootOrgId");
		if (StringUtils.isNotBlank(paramInitRootOrgId)) {
			long initRootOrgId = Long.parseLong(paramInitRootOrgId.toString());
			// An initRootOrgId equal to the system root keeps rootOrgId at 0. For example, "100"
			// for a non-root org gives rootOrgId 100.
			if (OrgUnitServiceHelper.getRootOrgId() != initRootOrgId) {
				rootOrgId = initRootOrgId;
			}
		}
		Object initOrgId = customParams.get("initOrgId");
		// initOrgId is kept in the page cache only when it is set and differs from the requested
		// root.
		if (StringUtils.isNotBlank(initOrgId) && !initOrgId.equals(paramInitRootOrgId)) {
			getPageCache().put("initOrgId", initOrgId.toString());
		}
		OrgTreeParam param = getOrgUnitTreeParam();
		param.setId(rootOrgId);
		param.setBuildRootNodeInRange(true);
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		// A requested root that yields no node falls back to the default root; a null result there
		// leaves the tree without a root.
		if (root == null && rootOrgId != 0L) {
			// 未取到指定根节点时回退到默认根节点
			param.setId(0L);
			root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		}
		initRootNode(root);
	}

	/**
	 * 初始化树根节点
	 * 
	 * @param root
	 */
	private void initRootNode(TreeNode root) {
		if (root == null) {
			return;
		}
		// The root starts opened with an empty child list, and it becomes the current node that
		// the first list filter uses.
		root.setChildren(new ArrayList<>());
		root.setIsOpened(true);
		getTreeModel().setRoot(root);
		getTreeModel().setCurrentNodeId(root.getId());
		log.debug("左树根节点ID为：" + root.getId());
	}

	/**
	 * 刷新节点
	 * 
	 * @param nodeId
	 * @param param
	 * @return
	 */
	private List<TreeNode> refreshNodeChildren(String nodeId, OrgTreeParam param) {
		// A null parameter yields no children instead of a failed lookup.
		if (param == null) {
			return Collections.emptyList();
		}
		param.setId(Long.parseLong(nodeId));
		return OrgUnitServiceHelper.getTreeChildren(param);
	}

	/**
	 * 构造左树参数
	 * 
	 * @return
	 */
	private OrgTreeParam getOrgUnitTreeParam() {
		OrgTreeParam param = new OrgTreeParam();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// The org range comes from the admin's charge orgs, which depend on the show parameter and
		// the page cache.
		param.setOrgRangeList(UserOperationUtils.getAdminChargeOrgs(listShowParameter, getPageCache()));
		return param;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (REPORTING_RELATIONSHIP.equals(evt.getItemKey())) {
			boolean hasQueryPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
					this.getView().getFormShowParameter().getAppId(), BOS_REPORT_RELATION, QUERY_PERM);
			if (hasQueryPerm) {
				ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOS_REPORT_RELATION, true, 0,
						false);
				// The page id joins this page's id with the list form id.
				listShowParameter.setPageId(this.getView().getPageId() + listShowParameter.getBillFormId());
				this.getView().showForm(listShowParameter);
			} else {
				String msg = ResManager.loadKDString("无“汇报关系”的“查询”权限，请联系管理员。", "PositionTreeListPlugin_0",
						"bos-sec-user");
				this.getView().showErrorNotification(msg);
			}
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// New or opened bills receive the focused tree node as their "dpt" parameter and the
		// bill's pk as "id".
		String nodeId = treeListView.getTreeModel().getCurrentNodeId().toString();
		e.getParameter().setCustomParam(DPT, nodeId);
		e.getParameter().setCustomParam("id", e.getParameter().getPkId());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		// The two keys differ, so at most one branch runs per operation.
		if (SET_MAIN_POSITION.equals(operate.getOperateKey())) {
			setOrCancelMainPosition(true);
		}
		if (CANCEL_MAIN_POSITION.equals(operate.getOperateKey())) {
			setOrCancelMainPosition(false);
		}
	}

	/**
	 * 设置或者取消主岗
	 * 
	 * @param isMainPosition
	 *            设置后主岗状态
	 */
	private void setOrCancelMainPosition(boolean isMainPosition) {
		// No selection means nothing is loaded, saved or notified.
		ListSelectedRowCollection rows = this.getSelectedRows();
		if (rows == null) {
			return;
		}
		Object[] positionIds = rows.getPrimaryKeyValues();
		DynamicObject[] mainPositions = BusinessDataServiceHelper.load(positionIds,
				BusinessDataServiceHelper.newDynamicObject(BOS_POSITION).getDynamicObjectType());
		if (mainPositions == null || mainPositions.length == 0) {
			return;
		}
		// Superiors are looked up once for all selected positions rather than once per position.
		Map<Long, DynamicObject> positionToSPosition = getPositionToSPosition(positionIds);

		for (DynamicObject mainPosition : mainPositions) {
			// A position without a matching relation gets null, which clears any superior it
			// already had.
			mainPosition.set(SUPERIOR_POSITION, positionToSPosition.getOrDefault(mainPosition.getLong("id"), null));
			mainPosition.set(IS_MAIN_POSITION, isMainPosition);
		}
		// Saving through the "save" operation runs that operation's rules; a failure shows the
		// operation result instead of a success message.
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", BOS_POSITION, mainPositions,
				OperateOption.create());
		if (operationResult.isSuccess()) {
			if (isMainPosition) {
				this.getView().showSuccessNotification(ResManager.loadKDString("设为主岗成功。", "PositionTreeListPlugin_2",
						"bos-sec-user"));
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("取消主岗成功。", "PositionTreeListPlugin_3",
						"bos-sec-user"));
			}
		} else {
			this.getView().showOperationResult(operationResult);
		}
		// The tree refreshes whether the save succeeded or failed.
		this.treeListView.refreshTreeView();
	}

	/**
	 * 获取岗位到上级岗位的映射
	 * 
	 * @param positionIds
	 * @return
	 */
	private Map<Long, DynamicObject> getPositionToSPosition(Object[] positionIds) {
		// Only relations of the preset report type whose position is among the selected ids are
		// loaded.
		QFilter positionFilter = new QFilter("position", "in", positionIds);
		QFilter reportTypeListFilter = new QFilter("reporttype", "=", PRESET_TYPE_ID);
		Map<Object, DynamicObject> rRlObj = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
				"position,superiorposition", new QFilter[]{reportTypeListFilter, positionFilter});
		// 没有数据
		if (rRlObj.isEmpty()) {
			return new HashMap<>(0);
		}
		Map<Long, DynamicObject> positionToSPosition = new HashMap<>(rRlObj.size());
		for (Map.Entry<Object, DynamicObject> entry : rRlObj.entrySet()) {
			DynamicObject rRl = entry.getValue();
			DynamicObject positionObj = rRl.getDynamicObject("position");
			// Relations without a position are skipped. If two relations name the same position,
			// the one iterated later overwrites the earlier one in the map.
			if (positionObj == null) {
				continue;
			}
			// 生成岗位到上级岗位的映射
			positionToSPosition.put(positionObj.getLong("id"), rRl.getDynamicObject("superiorposition"));
		}
		return positionToSPosition;
	}
}

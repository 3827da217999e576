/*
 * Drives the position edit form: limits the department F7 by org admin scope, presets the
 * department passed in from the list, shows the superior position from the preset report relation,
 * and checks required fields before saving. The F7 and save click listeners are registered in
 * registerListener; the other hooks are called by the form in its own order.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 岗位管理  -  新增岗位页面
 *
 */
public class PositionFormPlugin extends AbstractFormPlugin implements ClickListener , BeforeF7SelectListener{
	private static final long PRESET_TYPE_ID = 1690596074244322304L;
	private static final String BOS_REPORT_RELATION = "bos_reportrelation";
	private static final String REPORT_TYPE = "reporttype";
	private static final String SUPERIOR_POSITION = "superiorposition";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		OrgEdit dpt = this.getControl("dpt");   // 获取所属部门控件
		if(dpt != null) {
			dpt.addBeforeF7SelectListener(this);  // 给F7字段，绑定F7请求事件
		}
		
		// Needed so beforeClick receives the btnsave click.
		this.addClickListeners("btnsave");
	}


	/**
	 * 所属部门F7按组织管理范围过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		if ("dpt".equals(beforeF7SelectEvent.getProperty().getName())) {  // 只针对所属部门做处理
			ListShowParameter listShowPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The flag is set for every user opening this lookup, admin or not.
			listShowPara.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
		}
	}

	
	/**
	 * 根据岗位列表页面传入的部门值，初始化该岗位关联的部门值
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The list page passes the department id as a string custom param; without it the field
		// stays empty.
		String dptId = (String) this.getView().getFormShowParameter().getCustomParam("dpt");
		if(dptId == null) {
			return;
		}
		
		// Non-admins get the passed department as is; admins get it only with all-org scope or
		// when the id is among their charged orgs, e.g. an admin charged with orgs 5 and 6 opening
		// with dpt "7" gets an empty field.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if (!isAdmin) {
			this.getModel().setValue("dpt", Long.parseLong(dptId));
			return;
		}

		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrgWithParaMap (RequestContext.get().getCurrUserId(), "01", false, null);
		if(!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(dptId))) {
			return;
		}
		
		this.getModel().setValue("dpt", Long.parseLong(dptId));
	}
	

	/**
	 * 从预制的行政汇报关系中加载该岗位的上级岗位
	 */
	@Override
	public void beforeBindData(EventObject e) {
		Object pkId = this.getModel().getDataEntity().getPkValue();
		// A null or 0 key means an unsaved position, which has no relation to load.
		if (pkId == null || "0".equals(pkId.toString())) {
			return;
		}
		
		QFilter reportTypeListFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
		QFilter positionFilter = new QFilter("position", "=", Long.parseLong(pkId.toString()));
		// Reads, from cache, the preset-type relation whose position is this one.
		DynamicObject reportRelationObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_RELATION,
				new QFilter[] { reportTypeListFilter, positionFilter });

		if (reportRelationObj == null) {
			return;
		}
		
		DynamicObject sPositionObj = reportRelationObj.getDynamicObject(SUPERIOR_POSITION);
		if (sPositionObj != null) {
			this.getModel().setValue(SUPERIOR_POSITION, sPositionObj);
		}
		// Filling the superior position here is not a user edit, so the model is reset to
		// unchanged after the load.
		this.getModel().setDataChanged(false);
	}
	

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Button button = (Button) evt.getSource();
		if (!ObjectUtils.isEmpty(button) && "btnsave".equals(button.getKey())) {
			Object number = this.getModel().getValue("number");
			Object name = this.getModel().getValue("name");
			Object dpt =  this.getModel().getValue("dpt");
			// Checks run in the order number, name, department; only the first missing field is
			// reported and the save click is cancelled.
			if(ObjectUtils.isEmpty(number)) {
				getView().showTipNotification(
						ResManager.loadKDString("请填写“编码”。", "PositionFormPlugin_0", "bos-sec-user"));
				evt.setCancel(true);
			} else if(ObjectUtils.isEmpty(name.toString())) {
				getView().showTipNotification(
						ResManager.loadKDString("请填写“名称”。", "PositionFormPlugin_1", "bos-sec-user"));
				evt.setCancel(true);
			}else if(ObjectUtils.isEmpty(dpt)) {
				getView().showTipNotification(
						ResManager.loadKDString("请填写“所属部门”。", "PositionFormPlugin_2", "bos-sec-user"));
				evt.setCancel(true);
			}
		}
		
	}
	
	
	
}

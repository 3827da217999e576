/*
 * Blocks the OK button of the position tree F7 until at least one list row is selected.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.BillList;

/**
 * 岗位F7树形列表：确定时校验是否已选择数据
 *
 */
public class PositionF7TreeListPlugin extends StandardF7FormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering btnok is what lets beforeClick below see and cancel that click.
		this.addClickListeners("btnok");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Button button = (Button) evt.getSource();
		if (!ObjectUtils.isEmpty(button) && "btnok".equals(button.getKey())) {
			BillList billList = getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			// With no row selected in billlistap, a tip is shown and the click is cancelled, so no
			// selection is returned.
			if (rows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
						"PositionF7TreeListPlugin_0", "bos-sec-user"));
				evt.setCancel(true);
			}
		}

	}

}

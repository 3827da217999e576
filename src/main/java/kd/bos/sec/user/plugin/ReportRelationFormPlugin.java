/*
 * When a save succeeds, passes the chosen position ID and its superior position ID back to the
 * parent view that opened this page. Other operations and failed saves leave the view unchanged.
 */
package kd.bos.sec.user.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * ReportRelationFormPlugin-关联职位选择页面插件
 */
public class ReportRelationFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		OperationResult operationResult = args.getOperationResult();
		String operateKey = args.getOperateKey();
		if ("save".equals(operateKey) && operationResult.isSuccess()) {
			// 保存成功

			DynamicObject superiorposition = (DynamicObject) getModel().getValue("superiorposition");// 上级职位
			DynamicObject position = (DynamicObject) getModel().getValue("position");// 职位

			// Without a position, nothing is returned to the parent.
			if (position == null) {
				return;
			}

			// An empty superior position is sent as the string "0", not null. For example, a
			// position with no superior returns superiorPositionId "0".
			String superiorPositionId = "0";
			if (superiorposition != null) {
				superiorPositionId = superiorposition.getString("id");
			}

			String positionId = position.getString("id");
			// 页面返回参数
			Map<String, Object> returnData = new HashMap<>(2);
			returnData.put("positionId", positionId);
			returnData.put("superiorPositionId", superiorPositionId);

			getView().returnDataToParent(returnData);
		}

	}
}

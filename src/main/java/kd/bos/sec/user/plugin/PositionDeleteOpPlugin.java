/*
 * Deletes positions together with their report relations of the preset type. A validator checks
 * the positions first; then, inside the operation transaction, the matching bos_reportrelation
 * rows are loaded and deleted through a separate delete operation. Any error from that delete is
 * copied onto the related position, and that position is dropped from the entities this operation
 * goes on to delete.
 */
package kd.bos.sec.user.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 *
 * 删除岗位前，先顺带将行政关系引用的岗位一起删除掉，行政关系内的岗位有引用其他单据，终止删除操作的执行
 *
 */
public class PositionDeleteOpPlugin extends AbstractOperationServicePlugIn {

	private static final long PRESET_TYPE_ID = 1690596074244322304L;
	private static final String REPORT_TYPE = "reporttype";
	private static final String BOS_REPORT_RELATION = "bos_reportrelation";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Names bos_reportrelation in the ignorerefentityids option variable of this operation.
		getOption().setVariableValue("ignorerefentityids", BOS_REPORT_RELATION);
		e.addValidator(new PositionDeleteValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dynamicObjects = e.getDataEntities();
		// Keyed by position id; positions removed from this map later are the ones left out of the
		// delete.
		Map<Long, DynamicObject> positionIdsMap = new HashMap<>(dynamicObjects.length);
		for (DynamicObject positionObj : dynamicObjects) {
			long positionId = positionObj.getLong("id");
			positionIdsMap.put(positionId, positionObj);
		}
		
		// Only relations of the preset type are loaded here; relations of other types are checked
		// by the validator.
		QFilter typeFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
		QFilter positionIdFilter = new QFilter("position", "in", positionIdsMap.keySet());
		String selectProperties = "id,reporttype,position,superiorposition";
		DynamicObject[] willDeleteReportRelationObjs = BusinessDataServiceHelper.load(BOS_REPORT_RELATION,
				selectProperties, new QFilter[] { typeFilter, positionIdFilter });
		
		// With no such relations the entities are left as they came.
		if (willDeleteReportRelationObjs == null || willDeleteReportRelationObjs.length == 0) {
			return;
		}

		OperateOption operateOption = getOption();
		// The source variable marks the nested delete as started by this plugin.
		operateOption.setVariableValue("source", "PositionDeleteOpPlugin");
		OperationResult result = OperationServiceHelper.executeOperate("delete", BOS_REPORT_RELATION,
				willDeleteReportRelationObjs, operateOption);
		addErrorMsg(result, willDeleteReportRelationObjs, positionIdsMap);
		
		// Only positions still in the map are kept; e.g. positions 10 and 20, where deleting the
		// relation of 10 fails, leave only 20. The map is a HashMap, so entity order may differ
		// from the input.
		e.setDataEntities(positionIdsMap.values().toArray(new DynamicObject[0]));
	}
	
	
	/**
	 * 添加错误消息到删除结果中
	 * @param result 删除行政关系的删除结果
	 * @param willDeleteReportRelationObjs 将被删除的行政关系
	 * @param positionIdsMap 根据岗位Id分类的岗位Object Map，删除行政关系时若有其他报错，移除该报错的岗位数据
	 */
	private void addErrorMsg(OperationResult result, DynamicObject[] willDeleteReportRelationObjs, Map<Long, DynamicObject> positionIdsMap) {
		List<IOperateInfo> errorOrValidateInfo = result.getAllErrorOrValidateInfo();
		if (CollectionUtils.isEmpty(errorOrValidateInfo)) {
			return;
		}
		
		// Errors from the nested delete carry relation primary keys; they are mapped back to
		// positions, and keys with no known relation or position are skipped.
		Map<Long, DynamicObject> rRLToPosition = getRRLToPosition(willDeleteReportRelationObjs, positionIdsMap);
		for (IOperateInfo operateInfo : errorOrValidateInfo) {
			long pkValue = Long.parseLong(operateInfo.getPkValue().toString());
			DynamicObject positionObj = rRLToPosition.get(pkValue);
			if (positionObj == null) {
				continue;
			}
			
			// The error is raised against the position's key with the nested message, on this
			// plugin's own operation result.
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, positionObj.getPkValue());
			operateErrorInfo.setMessage(operateInfo.getMessage());
			operationResult.addErrorInfo(operateErrorInfo);
			positionIdsMap.remove(positionObj.getLong("id"));
		}
	}
	
	
	/**
	 * 获取 行政关系的Id 到 岗位实体 的 一对一 Map的方法
	 * @param willDeleteReportRelationObjs 行政关系数据
	 * @param positionIdsMap 岗位实体Map
	 * @return Map<Long, DynamicObject> 行政关系Id到岗位实体的一对一Map
	 */
	private Map<Long, DynamicObject> getRRLToPosition(DynamicObject[] willDeleteReportRelationObjs, Map<Long, DynamicObject> positionIdsMap) {
		// Maps each relation id to its position entity from positionIdsMap; relations with no
		// position are left out, and a position missing from the map gives a null value that
		// addErrorMsg skips.
		Map<Long, DynamicObject> rRLToPosition = new HashMap<>(willDeleteReportRelationObjs.length);
		for (DynamicObject reportRelationObj : willDeleteReportRelationObjs) {
			DynamicObject pObj = reportRelationObj.getDynamicObject("position");
			if (pObj == null) {
				continue;
			}
			
			long pId = pObj.getLong("id");
			rRLToPosition.put(reportRelationObj.getLong("id"), positionIdsMap.get(pId));
		}
		return rRLToPosition;
	}

}

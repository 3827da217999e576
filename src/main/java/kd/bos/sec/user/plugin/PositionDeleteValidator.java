/*
 * Rejects deleting a position that any report relation of a type other than the preset one still
 * references. Positions are keyed by id, one query fetches the referencing relations, and each
 * returned row adds an error message to the matching position entity.
 */
package kd.bos.sec.user.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * 删除岗位时校验：岗位若被预制行政汇报关系以外的汇报关系引用，则不允许删除。
 * 
 */
public class PositionDeleteValidator extends AbstractValidator {
	private static final Log log = LogFactory.getLog(PositionDeleteValidator.class);
	private static final long PRESET_TYPE_ID = 1690596074244322304L;
	private static final String REPORT_TYPE = "reporttype";
	private static final String BOS_REPORT_RELATION = "bos_reportrelation";

	
	@Override
	public void validate() {
		validateDeleteReportRelation();
	}
	
	
	private void validateDeleteReportRelation() {
		// Keyed by position id so each query row can be matched back to its entity; duplicate ids
		// keep the last entity.
		Map<Long, ExtendedDataEntity> positionIdsMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject positionObj = extendedDataEntity.getDataEntity();
			long positionId = positionObj.getLong("id");
			positionIdsMap.put(positionId, extendedDataEntity);
		}
		validateIsExistOtherRRL(positionIdsMap);
	}
	
	
	/**
	 * 校验要删除的岗位在非预制的汇报关系中是否有引用 
	 * @param positionIdsMap 即将被删除的岗位Id与岗位实体的Map
	 */
	private void validateIsExistOtherRRL(Map<Long, ExtendedDataEntity> positionIdsMap) {
		// With no positions nothing is queried.
		if(positionIdsMap.isEmpty()) {
			return;
		}
		
		// Relations of the preset type are excluded, since the delete operation removes those
		// itself.
		QFilter nTypeFilter = new QFilter(REPORT_TYPE, "!=", PRESET_TYPE_ID);
		QFilter positionIdFilter = new QFilter("position", "in", positionIdsMap.keySet());
		try(DataSet ds = QueryServiceHelper.queryDataSet("PositionDeleteValidator.validateIsExistOtherRRL",
				BOS_REPORT_RELATION, "position.id,position.number",
				new QFilter[] { nTypeFilter, positionIdFilter }, null)) {
			// A position referenced by several such relations gets one message per row.
			while (ds.hasNext()) {
				Row r = ds.next();
				long positionId = r.getLong("position.id");
				ExtendedDataEntity errorPosition = positionIdsMap.get(positionId);
				if (errorPosition == null) {
					continue;
				}
				
				addErrorMessage(errorPosition, ResManager.loadKDString("该岗位被除“行政”汇报关系外的汇报关系引用，不允许删除。",
						"PositionDeleteValidator_0", "bos-sec-user"));
			}
		}catch(Exception e) {
			// A failed query is logged as a warning and adds no error, so the delete is then not
			// blocked by this check.
			log.warn("PositionDeleteValidator.validateIsExistOtherRRL is error：", e.getMessage(), e);
		}
	}
	
	

}

/*
 * Keeps each saved position's report relation of the preset report type in step with the
 * position's superior position, inside the position save transaction. beginOperationTransaction
 * splits the batch into positions not yet in the database and positions loaded from it.
 * buildRRLObjList then creates one relation for each new position. For a changed position, it
 * updates the stored relation when its superior differs, or creates a relation when none is
 * stored. All relations are saved in one "save" operation on bos_reportrelation. rRLToPosition
 * maps each relation id back to its position, so a relation's error is reported on that position
 * and the position is dropped from the entities the save continues with.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 修改岗位，处理关联汇报关系
 */
public class PositionSaveOpPlugin extends AbstractOperationServicePlugIn {
    private static final String IS_MAIN_POSITION = "ismainposition";

    /**
     * Report type id given to every relation built here and used to filter the stored relations of
     * changed positions; buildNewRRLObj loads the report type object with this id.
     */
    private static final long PRESET_TYPE_ID = 1690596074244322304L;

    private static final String REPORT_TYPE = "reporttype";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";

    private static final String BOS_REPORT_TYPE = "bos_reporttype";

    private static final String SUPERIOR_POSITION = "superiorposition";


    /**
     * 注册预执行属性；
     *
     * @param e 准备属性事件参数，通过 getFieldKeys 获取参与操作的属性集合。
     */
    @Override

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator writes orgstructure and reads ismainposition, so both are registered as
        // fields the operation needs on the saved entities.
        e.getFieldKeys().add("orgstructure");
        e.getFieldKeys().add(IS_MAIN_POSITION);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds PositionSaveValidator, which checks number uniqueness and the
        // disabled-main-position rule for the batch.
        e.addValidator(new PositionSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dynamicObjects = e.getDataEntities();

        List<DynamicObject> newPositions = new ArrayList<>(dynamicObjects.length);

        Map<Long, DynamicObject> changePositions = new HashMap<>(dynamicObjects.length);

        Map<Object, DynamicObject> rRLToPosition = new HashMap<>(dynamicObjects.length);

        List<DynamicObject> successObjs = new ArrayList<>(dynamicObjects.length);

        for (DynamicObject positionObj : dynamicObjects) {
            long id = positionObj.getLong("id");

            // Every position starts out as successful; addErrorMsg later removes each one whose
            // relation failed to save.
            successObjs.add(positionObj);

            // getFromDatabase is false for an entity not loaded from storage, so it is treated as
            // new and always gets a fresh relation. The others are keyed by id so they can be
            // matched against their stored relations.
            if (!positionObj.getDataEntityState().getFromDatabase()) {
                newPositions.add(positionObj);
            } else {
                changePositions.put(id, positionObj);
            }
        }

        List<DynamicObject> willSaveRRLList = buildRRLObjList(changePositions, rRLToPosition, newPositions);

        // No new positions and no changed superiors leave nothing to save, so every position
        // continues unchanged.
        if (willSaveRRLList.isEmpty()) {
            e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
            return;
        }

        OperationResult result = OperationServiceHelper.executeOperate("save",
                BOS_REPORT_RELATION, willSaveRRLList.toArray(new DynamicObject[0]),
                operateOption);

        addErrorMsg(result, rRLToPosition, successObjs);

        // Replacing the data entities with the narrowed list keeps only positions whose relation
        // saved, or that needed none, in the rest of the operation.
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 构建汇报关系对象集合
     * <p>
     * 新增岗位和修改岗位都需要生成汇报关系，一个新增岗位生成一条汇报关系
     * <p>
     * 修改岗位只对查询到的其中一条汇报关系或新生成的汇报关系进行变更
     *
     * @param changePositions 变更修改的岗位
     * @param rRLToPosition   汇报关系与岗位对应关系集合
     * @param newPositions    新增的岗位
     * @return 待保存的汇报关系对象集合
     */
    private List<DynamicObject> buildRRLObjList(Map<Long, DynamicObject> changePositions, Map<Object,
            DynamicObject> rRLToPosition, List<DynamicObject> newPositions) {

        List<DynamicObject> willSaveRRLList = new ArrayList<>(changePositions.size() + newPositions.size());

        // Both builders append to the same list and map. Changed positions whose relation is
        // missing are routed into buildNewRRLObj from here as well.
        buildChangeRRLObj(changePositions, willSaveRRLList, rRLToPosition);

        buildNewRRLObj(newPositions, willSaveRRLList, rRLToPosition);

        return willSaveRRLList;
    }

    /**
     * 变更岗位时，判断上级岗位是否变更
     *
     * @param changePositions  变更的岗位
     * @param willSaveRRLList  待保存的汇报关系
     * @param rRLToPosition    汇报关系与岗位对应关系
     */
    private void buildChangeRRLObj(Map<Long, DynamicObject> changePositions,
                                   List<DynamicObject> willSaveRRLList, Map<Object, DynamicObject> rRLToPosition) {

        QFilter reportTypeListFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
        QFilter positionFilter = new QFilter("position", "in", changePositions.keySet());

        String selectProperties = "id,position,superiorposition,reporttype";

        // Only relations of the preset type that belong to the changed position ids are loaded.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BOS_REPORT_RELATION,
                selectProperties, new QFilter[]{reportTypeListFilter, positionFilter});

        Map<Long, Long> positionToSPosition = new HashMap<>(dynamicObjects.length);

        Map<Long, DynamicObject> positionToRRL = new HashMap<>(dynamicObjects.length);

        for (DynamicObject RRL : dynamicObjects) {
            DynamicObject positionObj = RRL.getDynamicObject("position");
            DynamicObject sPositionObj = RRL.getDynamicObject("superiorposition");

            if (positionObj != null) {

                long positionId = positionObj.getLong("id");

                // 上级岗位为空时记为 0
                long sPId = 0L;
                if (sPositionObj != null) {
                    sPId = sPositionObj.getLong("id");
                }

                positionToSPosition.put(positionId, sPId);

                // 同一岗位有多条汇报关系时，保留最后一条
                positionToRRL.put(positionId, RRL);
            }
        }

        isChangeSuperiorPosition(changePositions, positionToSPosition, positionToRRL, willSaveRRLList,
                rRLToPosition);
    }

    /**
     * 判断上级岗位是否变更
     * 若不一致，需同步修改
     * 若无岗位在汇报关系中，生成新汇报关系补充上
     *
     * @param changePositions       变更的岗位
     * @param positionToSPosition   需变更岗位与上级岗位对应关系
     * @param positionToRRL         需变更岗位与汇报关系对应关系
     * @param willSaveRRLList       待保存的汇报关系集合
     * @param rRLToPosition         需变更汇报关系与岗位对应关系
     */
    private void isChangeSuperiorPosition(Map<Long, DynamicObject> changePositions,
                                          Map<Long, Long> positionToSPosition,
                                          Map<Long, DynamicObject> positionToRRL,
                                          List<DynamicObject> willSaveRRLList,
                                          Map<Object, DynamicObject> rRLToPosition) {

        // Collects changed positions that have no stored relation; they are turned into new
        // relations after the loop.
        List<DynamicObject> newPositions = new ArrayList<>(8);

        for (Map.Entry<Long, DynamicObject> entry : changePositions.entrySet()) {
            DynamicObject positionObj = entry.getValue();
            DynamicObject sPObj = positionObj.getDynamicObject("superiorposition");

            long sPId = 0L;

            if (sPObj != null) {
                sPId = sPObj.getLong("id");
            }

            // 比较上级岗位是否一致
            if (positionToSPosition.get(entry.getKey()) != null &&
                    positionToSPosition.get(entry.getKey()).equals(sPId)) {
                continue;
            }

            // 修改岗位上级岗位不一致，修改关联上级岗位，并设置为待保存
            DynamicObject existReportRelationObj = positionToRRL.get(positionObj.getLong("id"));

            // 没有汇报关系
            if (existReportRelationObj == null) {
                // 若无岗位在汇报关系中，生成新关系
                newPositions.add(positionObj);
                continue;
            }

            // The superior object is set as it stands; a position with no superior clears the
            // relation's superior.
            existReportRelationObj.set("superiorposition", sPObj);
            willSaveRRLList.add(existReportRelationObj);
            // Keyed by relation id so that a save error on this relation can be attributed back to
            // the position.
            rRLToPosition.put(existReportRelationObj.getLong("id"), positionObj);
        }

        if (CollectionUtils.isEmpty(newPositions)) {
            return;
        }

        buildNewRRLObj(newPositions, willSaveRRLList, rRLToPosition);

    }

    /**
     * 新增岗位时的新汇报关系对象
     *
     * @param newPositions    新增的岗位
     * @param willSaveRRLList 待保存的汇报关系对象集合
     * @param rRLToPosition   汇报关系与岗位对应关系集合
     */
    private void buildNewRRLObj(List<DynamicObject> newPositions, List<DynamicObject> willSaveRRLList,
                                Map<Object, DynamicObject> rRLToPosition) {

        if (CollectionUtils.isEmpty(newPositions)) {
            return;
        }

        // The report type is loaded once per call and shared by every relation built in the loop.
        DynamicObject reportTypeObj = BusinessDataServiceHelper.loadSingle(PRESET_TYPE_ID,
                BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_TYPE).getDynamicObjectType());

        for (DynamicObject positionObj : newPositions) {

            DynamicObject reportRelationObj = BusinessDataServiceHelper
                    .newDynamicObject(BOS_REPORT_RELATION);

            DynamicObject sPositionObj = positionObj.getDynamicObject("superiorposition");

            ORM orm = ORM.create();
            // The id is generated here rather than at save time, so it can key rRLToPosition
            // before the save runs.
            long id = orm.genLongId(BOS_REPORT_RELATION);
            reportRelationObj.set("id", id);
            reportRelationObj.set(REPORT_TYPE, reportTypeObj);
            reportRelationObj.set("position", positionObj);
            reportRelationObj.set(SUPERIOR_POSITION, sPositionObj);

            willSaveRRLList.add(reportRelationObj);

            rRLToPosition.put(id, positionObj);

        }
    }

    /**
     * 添加汇报关系保存失败原因
     * 需从待保存下级列表中移除
     *
     * @param result        汇报关系保存结果
     * @param rRLToPosition 需变更汇报关系与岗位对应关系
     * @param successObjs   保存成功的组织岗位集合
     */
    private void addErrorMsg(OperationResult result, Map<Object, DynamicObject> rRLToPosition,
                             List<DynamicObject> successObjs) {

        // Walks every error or validation entry from the relation save. An entry whose pk matches
        // no relation built here is ignored.
        for (int j = 0; j < result.getAllErrorOrValidateInfo().size(); j++) {

            Object pkValue = result.getAllErrorOrValidateInfo().get(j).getPkValue();

            String msg = result.getAllErrorOrValidateInfo().get(j).getMessage();

            DynamicObject positionObj = rRLToPosition.get(pkValue);

            // 错误原因添加到岗位结果中
            if (positionObj != null) {
                addOperationResult(msg, positionObj);
                // Dropping the position keeps it out of the entities set back on the operation.
                successObjs.remove(positionObj);
            }
        }
    }

    /**
     * 封装错误信息结果类
     *
     * @param message 错误信息
     * @param obj     岗位
     */
    private void addOperationResult(String message, DynamicObject obj) {
        // The error is recorded under the position's pk in this operation's own result, so the
        // relation's message surfaces on the position being saved.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());
        operateErrorInfo.setMessage(message);
        operationResult.addErrorInfo(operateErrorInfo);
    }

}

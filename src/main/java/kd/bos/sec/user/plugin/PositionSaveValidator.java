/*
 * Checks positions before they are saved: numbers must be unique within the batch and against
 * stored bos_position records, and a disabled position may not be marked as main. validate runs
 * three steps that share positionMap, keyed by number. validateData fills orgstructure from the
 * department, keeps the first entity for each number and flags later duplicates.
 * validateMainPositionIsDisable removes rejected entities, and validateDataBase queries stored
 * positions for the numbers that remain. A position without a department never enters the map, so
 * none of these checks apply to it.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class PositionSaveValidator extends AbstractValidator  {
    private static final String DPT_NUMBER = "dpt.number";
    private static final String DPT = "dpt";

    private static final String BOS_POSITION = "bos_position";

    private static final String IS_MAIN_POSITION = "ismainposition";

    @Override
    public void validate() {
        Map<String,ExtendedDataEntity> positionMap =new HashMap<>();
        validateData(positionMap);
        validateMainPositionIsDisable(positionMap);
        validateDataBase(positionMap);
    }

    private void validateData( Map<String,ExtendedDataEntity> positionMap){
        // 查出来所有的部门和组织架构，避免循环查询
        Map<Long,DynamicObject> orgStrutMap = getOrgStructureMap();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject positionObj = extendedDataEntity.getDataEntity();
            DynamicObject dptObj = positionObj.getDynamicObject(DPT);
            if (dptObj != null) {
                // orgstructure is set even when no entry exists for the department, in which case
                // it becomes null.
                positionObj.set("orgstructure",orgStrutMap.get(dptObj.getLong("id")));
                String number = positionObj.getString("number");
                ExtendedDataEntity dataEntity = positionMap.get(number);
                // 校验岗位在本次保存中是否存在重复
                if (dataEntity !=null){
                    DynamicObject existsOrgDutyObj = dataEntity.getDataEntity();
                    validateUnique(extendedDataEntity, existsOrgDutyObj);
                }
                else {
                    positionMap.put(number,extendedDataEntity);
                }
            }
        }
    }

    // 校验状态为禁用的不能设置为主岗
    private void validateMainPositionIsDisable(Map<String,ExtendedDataEntity> positionMap){
        if (positionMap.isEmpty()) {
            return;
        }
        // Values are copied to a list so entries can be removed from the map inside the loop
        // without changing the collection being iterated.
        List<ExtendedDataEntity> positionDEList = new ArrayList<>(positionMap.values());
        for (ExtendedDataEntity positionDE:positionDEList){
            DynamicObject positionObj = positionDE.getDataEntity();
            boolean isMainPosition = positionObj.getBoolean(IS_MAIN_POSITION);
            boolean enable = positionObj.getBoolean("enable");
            if (!enable && isMainPosition){
                String msg = ResManager.loadKDString("禁用的岗位不能设为主岗。", "PositionSaveValidator_1", "bos-sec-user");
                addErrorMessage(positionDE, msg);
                // A rejected position is removed, so it is not also checked against the database.
                positionMap.remove(positionObj.getString("number"));
            }
        }
    }

    private void validateDataBase(Map<String,ExtendedDataEntity> positionMap){
        if (positionMap.isEmpty()) {
            return;
        }
        // Only numbers still in the map are queried, in one call.
        QFilter positionFilter = new QFilter("number", "in", positionMap.keySet());
        QFilter[] filters = {positionFilter};
        String selectFields = "id,dpt.number,number,name";
        DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query(BOS_POSITION, selectFields, filters);
        for (DynamicObject orgDutyObj:dynamicObjectCollection){
            ExtendedDataEntity extendedDataEntity = positionMap.get(orgDutyObj.getString("number"));
            // Example: saving id 100 with number "P01" while the stored "P01" has id 200 adds an
            // error. If the stored row has id 100, it is the position itself being updated and
            // passes.
            validateUnique(extendedDataEntity, orgDutyObj);

        }
    }


    private void validateUnique(ExtendedDataEntity extendedDataEntity, DynamicObject existsOrgDutyObj ){
        // 编码相同而 id 不同，视为重复
        long existsId = existsOrgDutyObj.getLong("id");
        long id = extendedDataEntity.getDataEntity().getLong("id");
        if (existsId != id){
            Object existsDptNumber = existsOrgDutyObj.get(DPT_NUMBER);
            Object positionNumber = existsOrgDutyObj.get("number");
            // The message shows the number and department number of the conflicting record, not of
            // the entity being saved.
            String msg =String.format(ResManager.loadKDString("已存在岗位“%1$s”在部门“%2$s”下。",
                            "PositionSaveValidator_2", "bos-sec-user"
                    ),
                    positionNumber, existsDptNumber);
            addErrorMessage(extendedDataEntity, msg);

        }
    }

    private Map<Long,DynamicObject> getOrgStructureMap(){
        // Collects distinct department ids from all entities, skipping those without a department.
        Set<Long> dptIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject positionObj = extendedDataEntity.getDataEntity();
            DynamicObject dptObj = positionObj.getDynamicObject(DPT);
            if (dptObj != null) {
                dptIds.add(dptObj.getLong("id"));
            }
        }
        return UserOperationUtils.getOrgStructure(dptIds,null);
    }
}

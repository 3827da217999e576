/*
 * Validates deletion of reporting relations in two passes, each narrowing dataEntities for the
 * next. The first rejects relations of a preset report type unless a source was set; the second,
 * run only for admin users lacking permission over all organizations, rejects with a fatal error
 * relations whose position's department is outside the admin's charge. Both passes share one list:
 * the first fills it with passing entities, the second removes failures from it.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 汇报关系删除校验器
 */
public class RepRelDeleteValidator extends AbstractValidator {
    private static final String REPORT_TYPE = "reporttype";
    /**
     * Relations of this report type can only be deleted when source is set.
     */
    private static final long PRESET_TYPE_ID = 1690596074244322304L;
    /**
     * 调用来源
     */
    private String source = null;

    /**
     * 设置Source
     *
     * @param source 参数
     */
    public void setSource(String source) {
        // Any non-null value lifts the preset report type check.
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void validate() {
        // Order matters: the second check iterates only the entities the first one kept.
        List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(dataEntities.length);
        //校验岗位所属类型
        validateIsPositionDelete(extendedDataEntities);
        //校验删除的岗位是否在网管员管辖组织中
        validateIsInAdminOrgCharge(extendedDataEntities);
    }

    /**
     * Entities lacking a report type or position are neither kept nor given a message, so they
     * drop out of dataEntities silently.
     */
    private void validateIsPositionDelete(List<ExtendedDataEntity> extendedDataEntities) {

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject relationObj = extendedDataEntity.getDataEntity();
            DynamicObject reportTypeObj = relationObj.getDynamicObject(REPORT_TYPE);
            if (reportTypeObj == null) {
                continue;
            }
            DynamicObject positionObj = relationObj.getDynamicObject("position");
            if (positionObj == null) {
                continue;
            }

            if (this.getSource() == null && PRESET_TYPE_ID == reportTypeObj.getLong("id")) {
                addErrorMessage(extendedDataEntity, String
                    .format(ResManager.loadKDString("%1$s：不允许在汇报关系中删除“行政”下的汇报关系。", "RepRelDeleteValidator_0", "bos-sec-user"),
                    positionObj.getString("number")));
            } else {
                extendedDataEntities.add(extendedDataEntity);
            }
        }
        this.setDataEntities(extendedDataEntities.toArray(new ExtendedDataEntity[0]));
    }


    private void validateIsInAdminOrgCharge(List<ExtendedDataEntity> extendedDataEntities) {
        // Non-admin users skip this check, as do admins with permission over all organizations.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            return;
        }
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
            .getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(), "01", false, null);
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject relationObj = extendedDataEntity.getDataEntity();
            DynamicObject positionObj = relationObj.getDynamicObject("position");
            if (positionObj == null) {
                continue;
            }

            // The department id is looked up in the admin's permitted org ids; a miss adds a fatal
            // error and drops the entity from the shared list.
            DynamicObject dptObj = positionObj.getDynamicObject("dpt");
            long dptId = dptObj.getLong("id");
            if (!hasPermOrgResult.getHasPermOrgs().contains(dptId)) {
                errorMsg(extendedDataEntity, positionObj);
                extendedDataEntities.remove(extendedDataEntity);
            }
        }
        this.setDataEntities(extendedDataEntities.toArray(new ExtendedDataEntity[0]));
    }

    private void errorMsg(ExtendedDataEntity extendedDataEntity, DynamicObject positionObj) {
        addFatalErrorMessage(extendedDataEntity, String.format(ResManager
            .loadKDString("%1$s：该岗位不在管理员的行政组织管辖范围内。", "RepRelDeleteValidator_1", "bos-sec-user"),
            positionObj.getString("number")));
    }

}

/*
 * Runs the delete operation on positions and on report relations through OperationServiceHelper
 * and checks the outcome in Store. Positions are created by the save operation, so each one starts
 * with its preset relation, and deleting a position must remove that relation too. A position used
 * by a relation of another type, or one outside the admin's charge, is refused and keeps its
 * relation. Deleting a preset relation directly is refused unless the operation option carries the
 * source variable naming the position delete plugin.
 */
package kd.bos.sec.user.plugin;

import static kd.bos.sec.user.plugin.PositionSaveOpPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Position delete and the relation delete it runs (RepRelDeleteOpPlugin). */
class PositionDeleteOpPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
        RequestContext.reset().setCurrUserId(9L);
    }

    /**
     * Saving through the operation adds the preset relation; the method returns what Store holds
     * under the new key.
     */
    static DynamicObject saved(String number, DynamicObject dpt, DynamicObject superior) {
        DynamicObject position = position(number, dpt, superior);
        save(position);
        return Store.get("bos_position", position.getPkValue());
    }

    /**
     * A fresh report type on each call means this relation is never of the preset type.
     */
    static DynamicObject otherRelation(DynamicObject position) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_reporttype");
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_reportrelation");
        relation.set("reporttype", Store.save(type));
        relation.set("position", position);
        return Store.save(relation);
    }

    static OperationResult delete(String entity, OperateOption option, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate("delete", entity, objs, option);
    }

    @Test
    void deleteTakesThePresetRelationsWithIt() {
        DynamicObject dpt = org("D1");
        DynamicObject manager = saved("P1", dpt, null);
        DynamicObject engineer = saved("P2", dpt, manager);
        DynamicObject kept = saved("P3", dpt, null);

        // The engineer's superior is the manager and both go in one call, yet both still succeed.
        OperationResult result = delete("bos_position", OperateOption.create(), manager, engineer);
        assertEquals(Set.of(manager.getPkValue(), engineer.getPkValue()), Set.copyOf(result.getSuccessPkIds()));
        assertEquals(kept.getPkValue(), Store.find("bos_position")[0].getPkValue());
        // The single relation left belongs to kept, so both deleted positions took their preset
        // relations with them.
        assertEquals(kept.getPkValue(), Store.find("bos_reportrelation")[0].get("position.id"));
    }

    @Test
    void otherRelationsOrARefusedRelationDeleteKeepThePosition() {
        DynamicObject inCharge = org("D1");
        DynamicObject referenced = saved("P1", inCharge, null);
        DynamicObject outside = saved("P2", org("D2"), null);
        DynamicObject free = saved("P3", inCharge, null);
        otherRelation(referenced);
        // The charge covers D1 only, so outside fails on charge, referenced fails on its extra
        // relation, and free passes.
        PermissionServiceHelper.grantAdmin(9L, false, List.of(inCharge.getLong("id")), false);

        OperationResult result = delete("bos_position", OperateOption.create(), referenced, outside, free);
        assertEquals(List.of(free.getPkValue()), result.getSuccessPkIds());
        // The charge message is prefixed with the position number; the relation message is not.
        assertEquals(List.of("该岗位被除“行政”汇报关系外的汇报关系引用，不允许删除。", "P2：该岗位不在管理员的行政组织管辖范围内。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList());
        assertEquals(outside.getPkValue(), result.getAllErrorOrValidateInfo().get(1).getPkValue());
        // A refused position keeps its preset relation.
        assertEquals(outside.getPkValue(), relationOf(outside).get("position.id"));
    }

    @Test
    void presetRelationsAreDeletedOnlyWithASource() {
        DynamicObject position = saved("P1", org("D1"), null);
        DynamicObject preset = relationOf(position);
        DynamicObject other = otherRelation(position);

        // The same call deletes the other-type relation and refuses the preset one.
        OperationResult result = delete("bos_reportrelation", OperateOption.create(), preset, other);
        assertEquals(List.of(other.getPkValue()), result.getSuccessPkIds());
        assertEquals("P1：不允许在汇报关系中删除“行政”下的汇报关系。", result.getAllErrorOrValidateInfo().get(0).getMessage());

        OperateOption option = OperateOption.create();
        // The source variable is what lets the preset relation go; without it the call above
        // refused it.
        option.setVariableValue("source", "PositionDeleteOpPlugin");
        assertEquals(List.of(preset.getPkValue()), delete("bos_reportrelation", option, preset).getSuccessPkIds());
    }
}

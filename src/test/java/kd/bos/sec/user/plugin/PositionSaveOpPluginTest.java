/*
 * Runs the position save operation and checks what it writes. Each saved position gets a relation
 * of the preset report type whose superior follows the position's superiorposition. Position
 * numbers must be unique across departments, and a disabled main position is refused. A saved
 * position picks up its department's org structure. Changing a superior updates the existing
 * relation, or adds one when the position had none. The delete and form tests share the static
 * builders.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PositionSaveOpPluginTest {
    /**
     * Id of the report type that the relations created by the save are filtered by.
     */
    private static final long PRESET_TYPE_ID = 1690596074244322304L;

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void saveCreatesPresetRelationsWithTheSuperior() {
        DynamicObject dpt = BusinessDataServiceHelper.newDynamicObject("bos_org");
        dpt.set("number", "D01");
        Store.save(dpt);
        DynamicObject manager = position("P01", dpt, null);
        DynamicObject engineer = position("P02", dpt, manager);
        // With &&, the engineer is saved only if the manager's save succeeded.
        assertTrue(save(manager) && save(engineer));

        DynamicObject[] relations = Store.find("bos_reportrelation", new QFilter("reporttype", "=", PRESET_TYPE_ID));
        // One preset relation exists per saved position.
        assertEquals(2, relations.length);
        DynamicObject engineerRelation = Store.find("bos_reportrelation",
                new QFilter("position", "=", engineer.getPkValue()))[0];
        assertEquals(manager.getPkValue(), engineerRelation.getDynamicObject("superiorposition").getPkValue());
        // A position without a superior still gets a relation, with superior id 0.
        assertEquals(0L, Store.find("bos_reportrelation", new QFilter("position", "=", manager.getPkValue()))[0]
                .getLong("superiorposition.id"));
    }

    @Test
    void duplicateNumbersAndDisabledMainPositionsAreRefused() {
        DynamicObject d1 = org("D1");
        DynamicObject d2 = org("D2");
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("org", d1);
        Store.save(structure);
        // D1 has an org structure row and D2 has none.
        DynamicObject p1 = position("P1", d1, null), p2 = position("P2", d1, null), mainOff = position("P3", d1, null);
        mainOff.set("enable", "0");
        mainOff.set("ismainposition", true);
        // The third position repeats P2 in D2 and is still refused, and the message names D1, the
        // department that already holds the number.
        OperationResult result = saveAll(p1, p2, position("P2", d2, null), mainOff);

        // Only p1 and p2 are stored; the duplicate and the disabled main position do not appear
        // among the successes.
        assertEquals(List.of(p1.getPkValue(), p2.getPkValue()), result.getSuccessPkIds());
        assertEquals(List.of("已存在岗位“P2”在部门“D1”下。", "禁用的岗位不能设为主岗。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList());
        // The saved position takes the org structure row of its department.
        assertEquals(structure.getPkValue(), Store.get("bos_position", p1.getPkValue()).get("orgstructure.id"));
        // The number check also runs against positions already stored, not only within one batch.
        result = saveAll(position("P1", d2, null));
        assertEquals("已存在岗位“P1”在部门“D1”下。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void changingTheSuperiorUpdatesTheRelationOrAddsOne() {
        DynamicObject dpt = org("D1");
        DynamicObject manager = position("P1", dpt, null), engineer = position("P2", dpt, null);
        // Both start without a superior, so each gets a preset relation with superior 0.
        saveAll(manager, engineer);
        Object relationId = relationOf(engineer).getPkValue();
        // Saved straight into Store, not through the save operation, so the operation's relation
        // step has not run for P3.
        DynamicObject unrelated = Store.save(position("P3", dpt, null));

        DynamicObject storedEngineer = Store.get("bos_position", engineer.getPkValue());
        storedEngineer.set("superiorposition", manager.getPkValue());
        unrelated.set("superiorposition", engineer.getPkValue());
        assertTrue(saveAll(storedEngineer, unrelated).isSuccess());
        // The engineer keeps the same relation row, which now points at the manager.
        assertEquals(List.of(relationId, manager.getPkValue()), List.of(relationOf(engineer).getPkValue(),
                relationOf(engineer).get("superiorposition.id")));
        // P3 gets a relation from this save, with the engineer as its superior.
        assertEquals(engineer.getPkValue(), relationOf(unrelated).get("superiorposition.id"));
    }

    static DynamicObject org(String number) {
        DynamicObject dpt = BusinessDataServiceHelper.newDynamicObject("bos_org");
        dpt.set("number", number);
        return Store.save(dpt);
    }

    static DynamicObject relationOf(DynamicObject position) {
        return Store.find("bos_reportrelation", new QFilter("position", "=", position.getPkValue()))[0];
    }

    static OperationResult saveAll(DynamicObject... positions) {
        return OperationServiceHelper.executeOperate("save", "bos_position", positions, OperateOption.create());
    }

    /**
     * Builds an unsaved position whose number and name are the same; a null superior leaves the
     * field empty.
     */
    static DynamicObject position(String number, DynamicObject dpt, DynamicObject superior) {
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject("bos_position");
        position.set("number", number);
        position.set("name", number);
        position.set("dpt", dpt);
        position.set("superiorposition", superior);
        return position;
    }

    /**
     * Runs the save operation for one position and reports only whether it succeeded.
     */
    static boolean save(DynamicObject position) {
        return OperationServiceHelper.executeOperate("save", "bos_position", new DynamicObject[]{position},
                OperateOption.create()).isSuccess();
    }
}

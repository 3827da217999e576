package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PositionSaveOpPluginTest {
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
        assertTrue(save(manager) && save(engineer));

        DynamicObject[] relations = Store.find("bos_reportrelation", new QFilter("reporttype", "=", PRESET_TYPE_ID));
        assertEquals(2, relations.length);
        DynamicObject engineerRelation = Store.find("bos_reportrelation",
                new QFilter("position", "=", engineer.getPkValue()))[0];
        assertEquals(manager.getPkValue(), engineerRelation.getDynamicObject("superiorposition").getPkValue());
        assertEquals(0L, Store.find("bos_reportrelation", new QFilter("position", "=", manager.getPkValue()))[0]
                .getLong("superiorposition.id"));
    }

    static DynamicObject position(String number, DynamicObject dpt, DynamicObject superior) {
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject("bos_position");
        position.set("number", number);
        position.set("name", number);
        position.set("dpt", dpt);
        position.set("superiorposition", superior);
        return position;
    }

    static boolean save(DynamicObject position) {
        return OperationServiceHelper.executeOperate("save", "bos_position", new DynamicObject[]{position},
                OperateOption.create()).isSuccess();
    }
}

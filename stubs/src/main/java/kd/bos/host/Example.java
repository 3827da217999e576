// The example: plays the host that loads these plug-ins. It sets the user, stores a department with its
// org structure, saves two positions through the bos_position save operation, opens the position
// relation chart with the preset report type and prints the chart data its custom control received.
package kd.bos.host;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Example {
    private static final long PRESET_REPORT_TYPE = 1690596074244322304L;

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1L);
        DynamicObject dpt = BusinessDataServiceHelper.newDynamicObject("bos_org");
        dpt.set("number", "D01");
        dpt.set("name", "研发部");
        Store.save(dpt);
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("org", dpt);
        structure.set("fullname", "总公司_研发部");
        Store.save(structure);

        DynamicObject manager = position("P01", "研发经理", dpt, null);
        DynamicObject engineer = position("P02", "工程师", dpt, manager);
        System.out.println("saved positions " + manager.getPkValue() + " and " + engineer.getPkValue()
                + ", orgstructure " + BusinessDataServiceHelper.loadSingle(engineer.getPkValue(),
                engineer.getDataEntityType()).getString("orgstructure.fullname"));

        IFormView chart = FormHost.open("bos_postrelationschart", Map.of("reporttype", PRESET_REPORT_TYPE));
        CustomControl control = chart.getControl("customcontrolap");
        System.out.println("chart data: " + JSON.toJSONString(control.getData()));
    }

    private static DynamicObject position(String number, String name, DynamicObject dpt, DynamicObject superior) {
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject("bos_position");
        position.set("number", number);
        position.set("name", name);
        position.set("dpt", dpt);
        position.set("superiorposition", superior);
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_position",
                new DynamicObject[]{position}, OperateOption.create());
        System.out.println("save " + number + ": " + (result.isSuccess() ? "ok" : result.getMessage()));
        return position;
    }
}

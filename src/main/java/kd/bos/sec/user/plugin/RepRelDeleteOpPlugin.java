package kd.bos.sec.user.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 汇报关系删除操作插件：添加汇报关系删除校验器，并传入调用来源
 */
public class RepRelDeleteOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Name of the option variable that PositionDeleteOpPlugin fills.
     */
    private static final String SOURCE = "source";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads the report type and the position with its number and department.
        e.getFieldKeys().add("reporttype");
        e.getFieldKeys().add("position");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // PositionDeleteOpPlugin sets "source" when it deletes relations of the preset type itself.
        RepRelDeleteValidator validator = new RepRelDeleteValidator();
        // Null when the option carries no source variable.
        validator.setSource(getOption().getVariableValue(SOURCE, null));
        e.addValidator(validator);
    }
}

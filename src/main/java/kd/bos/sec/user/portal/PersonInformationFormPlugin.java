/*
 * Adjusts the personal-information form. Each Save operation gets its option variable "ishasright"
 * set to the string "true". After a successful "viewpiuserecords" operation, the user-records form
 * opens as a view-only modal.
 */
package kd.bos.sec.user.portal;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 个人信息插件
 */
public class PersonInformationFormPlugin extends AbstractFormPlugin {


    @Override
    public void initOperateOption(InitOperateOptionEventArgs e) {
        Object source = e.getSource();
        if (source instanceof Save) {
            // Save is handled as a FormOperate here so its option can carry the variable for the
            // save logic to read.
            FormOperate save = (FormOperate) source;
            // String.valueOf(Boolean.TRUE) yields "true", so the option variable holds text, not a
            // boolean.
            save.getOption().setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The cast assumes every operation reaching this form is a FormOperate.
        FormOperate formOp = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOp.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Both conditions are needed: a null result or any other operation key leaves the view
        // unchanged.
        if (operationResult != null && "viewpiuserecords".equals(operateKey)) {
            if (operationResult.isSuccess()) {
                //显示应用场景
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bos_personinforuserecords");
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        }
    }
}

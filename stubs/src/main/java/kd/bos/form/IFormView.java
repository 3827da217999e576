// Stand-in for the platform's IFormView: what a plug-in asks of the page it runs on.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showOperationResult(OperationResult result);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();
}

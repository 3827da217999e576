// Stand-in for the platform's before-transaction event: the valid rows; a plug-in may cancel with a message.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {
    public boolean cancel;
    private String cancelMessage;
    private final List<ExtendedDataEntity> validRows;

    public BeforeOperationArgs(List<ExtendedDataEntity> validRows) {
        this.validRows = validRows;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validRows;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}

// Stand-in for the platform's operation validator base: rows in dataEntities, messages go into the operation result.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperationResult result;
    private final Set<ExtendedDataEntity> errorRows = Collections.newSetFromMap(new IdentityHashMap<>());

    public abstract void validate();

    // Host side: the operation service hands over the result and the rows before validate().
    public void setContext(OperationResult result, ExtendedDataEntity[] rows) {
        this.result = result;
        this.dataEntities = rows;
    }

    // Host side: whether a message was added for the row (then it leaves the batch).
    public boolean hasError(ExtendedDataEntity row) {
        return errorRows.contains(row);
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity row, String message) {
        add(row, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity row, String message) {
        add(row, message, ErrorLevel.FatalError);
    }

    private void add(ExtendedDataEntity row, String message, ErrorLevel level) {
        errorRows.add(row);
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, row.getBillPkId());
        info.setMessage(message);
        if (result != null) {
            result.addErrorInfo(info);
        }
    }
}

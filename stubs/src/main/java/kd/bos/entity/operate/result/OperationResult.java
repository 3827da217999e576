// Stand-in for the platform's operation result: success pks, errors by pk, message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }

    // The message set by the host (e.g. a cancel message), else the errors' messages.
    public String getMessage() {
        if (message != null) {
            return message;
        }
        return errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

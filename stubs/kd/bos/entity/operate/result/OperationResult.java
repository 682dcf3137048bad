// Stand-in for the host platform's OperationResult.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;
import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private boolean showMessage = true;

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}

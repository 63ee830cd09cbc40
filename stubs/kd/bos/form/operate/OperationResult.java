// Stand-in for the host platform: the result of an operation.
package kd.bos.form.operate;

public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setShowMessage(boolean showMessage) {
    }
}

// Stand-in for the host platform: the callback id of a confirm box (answered through confirmCallBack).
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}

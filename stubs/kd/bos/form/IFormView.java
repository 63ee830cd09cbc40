// Stand-in for the host platform: the form view seen by plug-ins.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.operate.OperationResult;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    PageCache getPageCache();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter param);

    void returnDataToParent(Object data);

    void download(String url);

    OperationResult invokeOperation(String key);

    OperationResult invokeOperation(String key, OperateOption option);

    void updateView();
}

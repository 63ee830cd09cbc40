// Stand-in for the host platform: which plug-in gets called back, with which action id, when a shown form closes.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final String className, actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this(plugin.getPluginName(), actionId);
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}

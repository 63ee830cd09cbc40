// Stand-in for the host platform: the action id the plug-ins get called back with when a shown form closes (the plug-in named is not kept).
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.actionId = actionId;
    }

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this(plugin.getPluginName(), actionId);
    }

    public String getActionId() {
        return actionId;
    }
}

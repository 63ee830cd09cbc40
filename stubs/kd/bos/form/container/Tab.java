// Stand-in for the host platform: a tab container keeping its active tab.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTab;

    public void activeTab(String tabKey) {
        activeTab = tabKey;
    }

    public String getActiveTab() {
        return activeTab;
    }
}

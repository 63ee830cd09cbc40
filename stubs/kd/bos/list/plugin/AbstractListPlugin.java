// Stand-in for the host platform: base of list form plug-ins (adds setFilter and the user's control filters).
package kd.bos.list.plugin;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
    private final ControlFilters controlFilters = new ControlFilters();

    public void setFilter(SetFilterEvent e) {
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}

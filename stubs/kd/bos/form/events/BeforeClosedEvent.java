// Stand-in for the host platform: before the form closes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}

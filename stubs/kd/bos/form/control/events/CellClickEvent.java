// Stand-in for the host platform: a click on an entry grid cell.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
    private final String fieldKey;

    public CellClickEvent(Object source, String fieldKey) {
        super(source);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}

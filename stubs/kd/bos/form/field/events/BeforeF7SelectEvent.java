// Stand-in for the host platform: before a reference list (F7) opens; can be cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.EntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final EntityProperty property;
    private final FormShowParameter formShowParameter;
    private final String sourceMethod;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, EntityProperty property, FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    public EntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

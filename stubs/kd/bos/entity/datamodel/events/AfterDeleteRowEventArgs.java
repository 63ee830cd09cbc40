// Stand-in for the host platform: arguments of afterDeleteRow.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
    private final EntityProperty entryProp;

    public AfterDeleteRowEventArgs(EntityProperty entryProp) {
        this.entryProp = entryProp;
    }

    public EntityProperty getEntryProp() {
        return entryProp;
    }
}

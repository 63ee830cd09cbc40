// Stand-in for the host platform: arguments of a property change.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
    private final EntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(EntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public EntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}

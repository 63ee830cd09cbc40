// Stand-in for the host platform: arguments of afterAddRow.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
    private final EntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public EntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}

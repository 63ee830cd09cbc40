// Stand-in for the host platform: arguments of afterDeleteRow.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
    private final EntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(EntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}

// Stand-in for the host platform: an entry row's index.
package kd.bos.entity.datamodel.events;

public class RowDataEntity {
    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}

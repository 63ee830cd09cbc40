// Stand-in for the host platform: receives the data model's change and row events.
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }
}

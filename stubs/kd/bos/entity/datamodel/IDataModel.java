// Stand-in for the host platform: the form data model seen by plug-ins.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void updateEntryCache(DynamicObjectCollection rows);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void deleteEntryData(String entryKey);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    int getEntryRowCount(String entryKey);

    void setDataChanged(boolean changed);
}

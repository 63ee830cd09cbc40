// Stand-in for the host platform: data model over one DynamicObject of the form's metadata; fires change and row events.
package kd.bos.entity.datamodel;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.*;
import kd.bos.orm.MemoryStore;

public class DataModel implements IDataModel {
    private final String formId;
    private DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> current = new HashMap<>();
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private boolean init;

    public DataModel(String formId) {
        this.formId = formId;
    }

    public DynamicObjectType getDataEntityType() {
        if (type == null) {
            type = DynamicObjectType.of(formId);
        }
        return type;
    }

    public void addListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    public void createNewData() {
        setDataEntity(new DynamicObject(getDataEntityType()));
    }

    public void setDataEntity(DynamicObject obj) {
        data = obj;
        current.clear();
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntries argument is ignored and the same object is returned either way; on the
     * platform, passing true also asks for the entry rows to be loaded.
     */
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /**
     * This does nothing here, so no changed flag is kept, whereas the platform's data model stores
     * the flag this sets.
     */
    public void setDataChanged(boolean changed) {
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The last created or selected row; -1 when the entry is empty. */
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = current.get(entryKey);
        return Math.min(row == null ? 0 : row, getEntryRowCount(entryKey) - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        String entry = getDataEntityType().getEntryKeyOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        String entry = getDataEntityType().getEntryKeyOf(key);
        if (entry == null) {
            row = 0;
        } else if (row < 0) {
            row = getEntryCurrentRowIndex(entry);
        }
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        if (old instanceof Map) {
            old = new HashMap<>((Map<?, ?>) old);
        } else if (old instanceof List) {
            old = new ArrayList<>((List<?>) old);
        }
        target.set(key, value);
        Object now = target.get(key);
        if (Objects.equals(old, now)) {
            return;
        }
        if (init) {
            return;
        }
        DynamicObjectType t = entry == null ? getDataEntityType() : getDataEntityType().getEntryType(entry);
        Object newValue = "mltext".equals(t.getFieldType(key)) ? ((OrmLocaleValue) now).toLocaleRows(key) : now;
        PropertyChangedArgs args = new PropertyChangedArgs(new EntityProperty(key),
                new ChangeData[]{new ChangeData(row, target, newValue)});
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.beforePropertyChanged(args);
        }
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        current.put(entryKey, -1);
    }

    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, new DynamicObject(getDataEntityType().getEntryType(entryKey)));
    }

    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey), row);
    }

    /** Puts the row at index (a new Long pk when it has none), makes it current and fires afterAddRow. */
    public int insertEntryRow(String entryKey, int index, DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || "".equals(pk)) {
            row.setPkValue(MemoryStore.newId());
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(index, row);
        reseq(rows);
        current.put(entryKey, index);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new EntityProperty(entryKey), new RowDataEntity[]{new RowDataEntity(index)});
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(args);
        }
        return index;
    }

    /** Removes the rows and fires afterDeleteRow. */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        reseq(rows);
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(new EntityProperty(entryKey));
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(args);
        }
    }

    /** Swaps two rows and makes the second index current. */
    public void moveEntryRow(String entryKey, int from, int to) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Collections.swap(rows, from, to);
        reseq(rows);
        current.put(entryKey, to);
    }

    private static void reseq(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}

// Stand-in for the host platform: the rows of an entry (or a query result), all of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final DynamicObjectType rowType;

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	/** Appends a new row with a new id and seq = its 1-based position. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		if (rowType.hasProperty("seq")) {
			row.setPkValue(MemoryStore.newId());
		}
		add(row);
		return row;
	}

	/** Appends; a row of an entry type whose seq is 0 gets seq = its 1-based position. */
	@Override
	public boolean add(DynamicObject row) {
		super.add(row);
		if (rowType.hasProperty("seq") && row.getInt("seq") == 0) {
			row.set("seq", size());
		}
		return true;
	}

	/** A deep copy (the rows are copied). */
	@Override
	public DynamicObjectCollection clone() {
		DynamicObjectCollection c = this instanceof MulBasedataDynamicObjectCollection
				? new MulBasedataDynamicObjectCollection(rowType) : new DynamicObjectCollection(rowType);
		for (DynamicObject row : this) {
			c.add(row.copy());
		}
		return c;
	}
}

// Stand-in for the host platform: saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
	/** Stores each record (new records and rows get a pk); returns them. */
	public static DynamicObject[] save(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			MemoryStore.save(o);
		}
		return objs;
	}
}

// Stand-in for the host platform: loads full records (entries and references) from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject loadSingle(Object pk, String entity) {
		return MemoryStore.load(entity, pk);
	}

	/** A copy of the first stored record passing the filters, or null. */
	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		List<DynamicObject> found = QueryServiceHelper.find(entity, filters);
		return found.isEmpty() ? null : found.get(0).copy();
	}
}

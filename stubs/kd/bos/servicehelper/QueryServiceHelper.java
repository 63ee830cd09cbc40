// Stand-in for the host platform: queries over the in-memory store, returning plain rows of the listed fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Each listed field (a.b reads the path) is copied as stored: a basedata field gives its DynamicObject, use "x.id" or "x_id" for the id. */
public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null);
	}

	/** orderBy: "f [asc|desc]", comma separated. */
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		List<String> keys = new ArrayList<>();
		for (String f : fields.split(",")) {
			keys.add(f.trim());
		}
		List<DynamicObject> found = find(entity, filters);
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			Comparator<DynamicObject> order = null;
			for (String part : orderBy.split(",")) {
				String[] w = part.trim().split("\\s+");
				Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(w[0]), b.get(w[0]));
				c = w.length > 1 && w[1].equalsIgnoreCase("desc") ? c.reversed() : c;
				order = order == null ? c : order.thenComparing(c);
			}
			found.sort(order);
		}
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity, keys));
		for (DynamicObject o : found) {
			DynamicObject row = new DynamicObject(result.getDynamicObjectType());
			for (String k : keys) {
				row.set(k, o.get(k));
			}
			result.add(row);
		}
		return result;
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, fields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The stored records of the entity that pass every filter (not copies). */
	static List<DynamicObject> find(String entity, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject o : MemoryStore.rows(entity)) {
			boolean ok = true;
			for (QFilter f : filters == null ? new QFilter[0] : filters) {
				ok = ok && f.test(o);
			}
			if (ok) {
				found.add(o);
			}
		}
		return found;
	}
}

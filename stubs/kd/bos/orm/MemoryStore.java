// Stand-in for the host platform: the in-memory database, one table of records per table name (the metadata's "table", else the entity name).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MemoryStore {
	private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
	private static long lastId = 100000L;

	public static synchronized void clear() {
		TABLES.clear();
	}

	public static synchronized long newId() {
		return ++lastId;
	}

	/** Makes a typed record from a JSON-like map (entries as lists of maps, references and mulbasedata by id), stores and returns it. */
	public static DynamicObject insert(String entity, Map<String, Object> values) {
		DynamicObject obj = new DynamicObject(DynamicObjectType.of(entity));
		fill(obj, values);
		return save(obj);
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject obj, Map<String, Object> values) {
		DynamicObjectType type = obj.getDynamicObjectType();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if ("entry".equals(type.getFieldType(e.getKey())) && v instanceof List) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				for (Object row : (List<Object>) v) {
					DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
					fill(r, (Map<String, Object>) row);
					rows.add(r);
				}
			} else {
				boolean ref = "basedata".equals(type.getFieldType(e.getKey())) && v instanceof Map;
				obj.set(e.getKey(), ref ? ((Map<?, ?>) v).get("id") : v);
			}
		}
	}

	/** Gives a new pk to the record (when 0/null) and to its entry rows without one, stores a copy; returns obj. */
	public static synchronized DynamicObject save(DynamicObject obj) {
		assignIds(obj);
		DynamicObjectType type = obj.getDynamicObjectType();
		table(type.getName()).put(key(obj.getPkValue()), obj.copy());
		return obj;
	}

	private static void assignIds(DynamicObject obj) {
		DynamicObjectType type = obj.getDynamicObjectType();
		Object pk = obj.getPkValue();
		if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0) {
			obj.setPkValue(type.isStringPk() ? String.valueOf(newId()) : newId());
		} else if (pk instanceof Number && ((Number) pk).longValue() > lastId) {
			lastId = ((Number) pk).longValue();
		}
		for (String entry : type.getEntryKeys()) {
			for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
				assignIds(row);
			}
		}
	}

	/** A copy of the stored record as the entity asked, or null. */
	public static synchronized DynamicObject load(String entity, Object pk) {
		DynamicObject o = table(entity).get(key(pk));
		return o == null ? null : as(o, DynamicObjectType.of(entity)).copy();
	}

	/** The stored records themselves (not copies), those stored as another entity of the table as copies of the asked type. */
	public static synchronized List<DynamicObject> rows(String entity) {
		DynamicObjectType type = DynamicObjectType.of(entity);
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject o : table(entity).values()) {
			rows.add(as(o, type));
		}
		return rows;
	}

	/** The record itself when of the type, else a record of the type holding the fields and entry rows that it declares. */
	private static DynamicObject as(DynamicObject o, DynamicObjectType type) {
		if (o.getDynamicObjectType() == type) {
			return o;
		}
		DynamicObject c = new DynamicObject(type);
		for (String key : type.getFieldKeys()) {
			if (o.containsProperty(key) && !"mulbasedata".equals(type.getFieldType(key))) {
				c.set(key, o.get(key));
			}
		}
		for (String entry : type.getEntryKeys()) {
			if (o.containsProperty(entry)) {
				for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
					c.getDynamicObjectCollection(entry).add(as(row, type.getEntryType(entry)));
				}
			}
		}
		return c;
	}

	private static Map<String, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(DynamicObjectType.of(entity).getTable(), k -> new LinkedHashMap<>());
	}

	private static String key(Object pk) {
		return pk instanceof DynamicObject ? key(((DynamicObject) pk).getPkValue()) : String.valueOf(pk);
	}
}

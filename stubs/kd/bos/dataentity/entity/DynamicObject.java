// Stand-in for the host platform: a typed data record (header or entry row) with case-insensitive properties.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

/**
 * Values are converted to the declared field type on set. get("a.b") reads through a reference, or through
 * an entry's FIRST row (null when the entry is empty). "x_id" reads/sets the id of basedata field x.
 * Undeclared names are kept in a side map instead of failing.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>(); // lower-case key -> value

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (String key : type.getFieldKeys()) {
			String t = type.getFieldType(key);
			if (!"mulbasedata".equals(t)) {
				values.put(key.toLowerCase(), convert(key.toLowerCase(), t, type.getDefault(key)));
			}
		}
		for (String key : type.getEntryKeys()) {
			DynamicObjectType rowType = type.getEntryType(key);
			values.put(key.toLowerCase(), "mulbasedata".equals(type.getFieldType(key))
					? new MulBasedataDynamicObjectCollection(rowType) : new DynamicObjectCollection(rowType));
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object get(String name) {
		String k = name.toLowerCase();
		if (values.containsKey(k)) {
			return values.get(k);
		}
		int dot = k.indexOf('.');
		if (dot > 0) {
			Object head = get(k.substring(0, dot));
			if (head instanceof DynamicObjectCollection) {
				List<DynamicObject> rows = (DynamicObjectCollection) head;
				head = rows.isEmpty() ? null : rows.get(0);
			}
			return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
		}
		if (isIdAccessor(k)) {
			DynamicObject ref = (DynamicObject) values.get(k.substring(0, k.length() - 3));
			return ref == null ? null : ref.getPkValue();
		}
		return null;
	}

	public void set(String name, Object value) {
		String k = name.toLowerCase();
		String t = type.getFieldType(k);
		if (t == null && isIdAccessor(k)) {
			k = k.substring(0, k.length() - 3);
			t = "basedata";
		}
		if ("mulbasedata".equals(t)) {
			setMulBasedata((MulBasedataDynamicObjectCollection) values.get(k), value);
		} else if ("entry".equals(t)) {
			values.put(k, value == null ? new DynamicObjectCollection(type.getEntryType(k)) : value);
		} else {
			values.put(k, t == null ? value : convert(k, t, value));
		}
	}

	private boolean isIdAccessor(String k) {
		return k.endsWith("_id") && "basedata".equals(type.getFieldType(k.substring(0, k.length() - 3)));
	}

	private void setMulBasedata(MulBasedataDynamicObjectCollection coll, Object value) {
		if (value == coll) {
			return;
		}
		List<Object> given = new ArrayList<>();
		if (value instanceof Collection) {
			given.addAll((Collection<?>) value);
		} else if (value instanceof Object[]) {
			given.addAll(java.util.Arrays.asList((Object[]) value));
		} else if (value != null) {
			given.add(value);
		}
		coll.clear();
		for (Object v : given) {
			if (v instanceof DynamicObject && ((DynamicObject) v).type == coll.getDynamicObjectType()) {
				coll.add((DynamicObject) v);
			} else {
				coll.addNew().set("fbasedataid", v);
			}
		}
	}

	private Object convert(String key, String t, Object v) {
		switch (t) {
			case "text":
				if (v instanceof ILocaleString) {
					v = ((ILocaleString) v).getLocaleValue();
				}
				return v == null ? (key.equals("id") ? null : "") : v.toString();
			case "mltext":
				if (v instanceof OrmLocaleValue) {
					return v;
				}
				OrmLocaleValue old = (OrmLocaleValue) values.get(key);
				OrmLocaleValue ml = old == null ? new OrmLocaleValue() : new OrmLocaleValue(old);
				if (v instanceof ILocaleString) {
					ml.putAll((ILocaleString) v);
				} else {
					ml.setLocaleValue(v == null ? null : v.toString());
				}
				return ml;
			case "boolean":
				return toBoolean(v);
			case "int":
				return toNumber(v).intValue();
			case "long":
				return toNumber(v).longValue();
			case "decimal":
				return toNumber(v);
			case "date":
				return v instanceof Number ? new Date(((Number) v).longValue()) : v;
			case "basedata":
				return toRef(type.getRefEntity(key), v);
			default:
				return v;
		}
	}

	static boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}

	static BigDecimal toNumber(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Date) {
			return BigDecimal.valueOf(((Date) v).getTime());
		}
		if (v instanceof ILocaleString) {
			v = ((ILocaleString) v).getLocaleValue();
		}
		String s = v == null ? "" : v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	/** A reference from an object or an id: the stored record, else an object of the type holding only the id; 0 or "" is no reference. */
	private static DynamicObject toRef(String entity, Object v) {
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		if ("".equals(v.toString()) || v instanceof Number && ((Number) v).longValue() == 0) {
			return null;
		}
		DynamicObject ref = MemoryStore.load(entity, v);
		if (ref == null) {
			ref = new DynamicObject(DynamicObjectType.of(entity));
			ref.setPkValue(v);
		}
		return ref;
	}

	public String getString(String name) {
		Object v = get(name);
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return v == null ? null : v.toString();
	}

	public int getInt(String name) {
		return toNumber(get(name)).intValue();
	}

	public long getLong(String name) {
		return toNumber(get(name)).longValue();
	}

	public boolean getBoolean(String name) {
		return toBoolean(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public boolean containsProperty(String name) {
		return type.hasProperty(name);
	}

	/** The pk, property "id": a Long (0 when unsaved), or a String (null when unsaved) for a string-pk type. */
	public Object getPkValue() {
		return values.get("id");
	}

	public void setPkValue(Object pk) {
		set("id", pk);
	}

	/** A deep copy: entries and their rows are copied, references shared. */
	public DynamicObject copy() {
		DynamicObject c = new DynamicObject(type);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				v = ((DynamicObjectCollection) v).clone();
			} else if (v instanceof OrmLocaleValue) {
				v = new OrmLocaleValue((OrmLocaleValue) v);
			}
			c.values.put(e.getKey(), v);
		}
		return c;
	}

	/** Plain values for printing: refs as their id, multi-language text as the current text, entries as lists of maps. */
	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			String key = type.hasProperty(e.getKey()) ? originalKey(e.getKey()) : e.getKey();
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(v instanceof MulBasedataDynamicObjectCollection ? row.get("fbasedataid_id") : row.toMap());
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof ILocaleString) {
				v = ((ILocaleString) v).getLocaleValue();
			}
			m.put(key, v);
		}
		return m;
	}

	private String originalKey(String lower) {
		for (String k : type.getFieldKeys()) {
			if (k.equalsIgnoreCase(lower)) {
				return k;
			}
		}
		for (String k : type.getEntryKeys()) {
			if (k.equalsIgnoreCase(lower)) {
				return k;
			}
		}
		return lower;
	}

	@Override
	public String toString() {
		return toMap().toString();
	}
}

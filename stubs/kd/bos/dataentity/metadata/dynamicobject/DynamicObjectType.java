// Stand-in for the host platform: entity type read from /metadata/<name>.json (fields, entries, controls, items).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Property names are case-insensitive. Rows of entries (and of mulbasedata fields) have their own type with id (long) and seq (int). */
public class DynamicObjectType {
	private static final Map<String, DynamicObjectType> CACHE = new ConcurrentHashMap<>();

	private final String name;
	private String table;
	private boolean stringPk;
	private final Map<String, String> keys = new LinkedHashMap<>();      // lower -> declared key
	private final Map<String, String> types = new LinkedHashMap<>();     // lower -> field type
	private final Map<String, String> refs = new LinkedHashMap<>();      // lower -> referenced entity
	private final Map<String, Object> defaults = new LinkedHashMap<>();  // lower -> "default" of the metadata
	private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>(); // lower -> row type (entries and mulbasedata)
	private final Map<String, String> controls = new LinkedHashMap<>();
	private final Map<String, String> items = new LinkedHashMap<>();

	/** A plain type whose properties hold any value (query results, locale rows). */
	public DynamicObjectType(String name, Collection<String> propertyKeys) {
		this.name = name;
		for (String k : propertyKeys) {
			addField(k, "any", null, null);
		}
	}

	private DynamicObjectType(String name) {
		this.name = name;
	}

	public static DynamicObjectType of(String name) {
		DynamicObjectType t = CACHE.get(name);
		if (t == null) {
			t = parse(name);
			CACHE.put(name, t);
		}
		return t;
	}

	private static DynamicObjectType parse(String name) {
		InputStream in = DynamicObjectType.class.getResourceAsStream("/metadata/" + name + ".json");
		if (in == null) {
			throw new IllegalArgumentException("no metadata for " + name);
		}
		String text;
		try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			text = s.useDelimiter("\\A").hasNext() ? s.next() : "{}";
		}
		JSONObject json = JSON.parseObject(text, Feature.OrderedField);
		DynamicObjectType t = new DynamicObjectType(name);
		t.stringPk = "string".equals(json.getString("pk"));
		t.table = json.getString("table");
		t.addField("id", t.stringPk ? "text" : "long", null, null);
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				DynamicObjectType row = rowType(key);
				row.addFields(entries.getJSONObject(key).getJSONObject("fields"));
				t.entries.put(key.toLowerCase(), row);
			}
		}
		t.addFields(json.getJSONObject("fields"));
		putStrings(json.getJSONObject("controls"), t.controls);
		putStrings(json.getJSONObject("items"), t.items);
		return t;
	}

	private static DynamicObjectType rowType(String key) {
		DynamicObjectType row = new DynamicObjectType(key);
		row.addField("id", "long", null, null);
		row.addField("seq", "int", null, null);
		return row;
	}

	private static void putStrings(JSONObject src, Map<String, String> to) {
		if (src != null) {
			for (String k : src.keySet()) {
				to.put(k, src.getString(k));
			}
		}
	}

	private void addFields(JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (String key : fields.keySet()) {
			Object spec = fields.get(key);
			if (spec instanceof JSONObject) {
				JSONObject o = (JSONObject) spec;
				addField(key, o.getString("type"), o.getString("entity"), o.get("default"));
			} else {
				addField(key, String.valueOf(spec), null, null);
			}
		}
	}

	private void addField(String key, String type, String ref, Object dflt) {
		String k = key.toLowerCase();
		keys.put(k, key);
		types.put(k, type);
		if (ref != null) {
			refs.put(k, ref);
		}
		if (dflt != null) {
			defaults.put(k, dflt);
		}
		if ("mulbasedata".equals(type)) {
			DynamicObjectType row = rowType(key);
			row.addField("fbasedataid", "basedata", ref, null);
			entries.put(k, row);
		}
	}

	public String getName() {
		return name;
	}

	/** The table the records are stored in: the metadata's "table", else the entity name. */
	public String getTable() {
		return table == null ? name : table;
	}

	public boolean isStringPk() {
		return stringPk;
	}

	/** True for fields (pk included), entries and the `x_id` accessor of a basedata field. */
	public boolean hasProperty(String key) {
		String k = key.toLowerCase();
		return types.containsKey(k) || entries.containsKey(k)
				|| k.endsWith("_id") && "basedata".equals(types.get(k.substring(0, k.length() - 3)));
	}

	/** Field type (text, mltext, boolean, int, long, decimal, date, basedata, mulbasedata, json, any), "entry" for an entry, else null. */
	public String getFieldType(String key) {
		String k = key.toLowerCase();
		String t = types.get(k);
		return t == null && entries.containsKey(k) ? "entry" : t;
	}

	public String getRefEntity(String key) {
		return refs.get(key.toLowerCase());
	}

	/** The metadata's "default" for a field, or null. */
	public Object getDefault(String key) {
		return defaults.get(key.toLowerCase());
	}

	/** Header (or row) field keys as declared, pk "id" first (and "seq" on row types). */
	public Set<String> getFieldKeys() {
		return new java.util.LinkedHashSet<>(keys.values());
	}

	/** Entry keys, plus the keys of mulbasedata fields (their rows form an entry too). */
	public Set<String> getEntryKeys() {
		java.util.LinkedHashSet<String> s = new java.util.LinkedHashSet<>();
		for (DynamicObjectType row : entries.values()) {
			s.add(row.getName());
		}
		return s;
	}

	public DynamicObjectType getEntryType(String entryKey) {
		return entries.get(entryKey.toLowerCase());
	}

	/** The entry holding a row field (real entries first, then mulbasedata rows), null for a header field. */
	public String getEntryKeyOf(String fieldKey) {
		String k = fieldKey.toLowerCase();
		if (types.containsKey(k)) {
			return null;
		}
		String found = null;
		for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
			if (e.getValue().hasProperty(k)) {
				if (!"mulbasedata".equals(types.get(e.getKey()))) {
					return e.getValue().getName();
				}
				found = found == null ? e.getValue().getName() : found;
			}
		}
		return found;
	}

	public Map<String, String> getControls() {
		return controls;
	}

	public Map<String, String> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return name;
	}
}

// Stand-in for the host platform: the value of a multi-language field.
package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {
	public OrmLocaleValue() {
	}

	public OrmLocaleValue(Map<String, String> values) {
		super(values);
	}

	/** One row per locale, holding `localeid` and the text under `fieldKey` (the new value of a change). */
	public DynamicObjectCollection toLocaleRows(String fieldKey) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(fieldKey, Arrays.asList("localeid", fieldKey)));
		for (Map.Entry<String, String> e : entrySet()) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			row.set("localeid", e.getKey());
			row.set(fieldKey, e.getValue());
			rows.add(row);
		}
		return rows;
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}

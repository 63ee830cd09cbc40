// Stand-in for the host platform: a query condition (field op value), with and-ed conditions, tested on records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/** Ops: =, !=, >, >=, <, <=, in, not in. A path a.b reads through references; through an entry it matches when any row does. */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	/** Adds the filter to this one and returns this. */
	public QFilter and(QFilter other) {
		ands.add(other);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public boolean test(DynamicObject row) {
		boolean ok = false;
		for (Object v : values(row, property)) {
			ok = ok || matches(v);
		}
		for (QFilter f : ands) {
			ok = ok && f.test(row);
		}
		return ok;
	}

	private static List<Object> values(Object obj, String path) {
		if (obj instanceof DynamicObjectCollection) {
			List<Object> all = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) obj) {
				all.addAll(values(row, path));
			}
			return all;
		}
		if (path.isEmpty()) {
			return Collections.singletonList(obj);
		}
		if (!(obj instanceof DynamicObject)) {
			return Collections.emptyList();
		}
		DynamicObject o = (DynamicObject) obj;
		if (o.getDynamicObjectType().hasProperty(path)) {
			return Collections.singletonList(o.get(path));
		}
		int dot = path.indexOf('.');
		return dot < 0 ? Collections.singletonList(o.get(path)) : values(o.get(path.substring(0, dot)), path.substring(dot + 1));
	}

	private boolean matches(Object v) {
		switch (cp) {
			case "=": return compare(v, value) == 0;
			case "!=": return compare(v, value) != 0;
			case ">": return v != null && compare(v, value) > 0;
			case ">=": return v != null && compare(v, value) >= 0;
			case "<": return v != null && compare(v, value) < 0;
			case "<=": return v != null && compare(v, value) <= 0;
			case "in": return in(v);
			case "not in": return !in(v);
			default: throw new IllegalArgumentException("unknown compare operator " + cp);
		}
	}

	private boolean in(Object v) {
		Collection<?> list = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
		for (Object o : list) {
			if (compare(v, o) == 0) {
				return true;
			}
		}
		return false;
	}

	/** Numbers (and dates) compare numerically, with a numeric string too; other values by their text; null first. */
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = number(a), y = number(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		return a.toString().compareTo(b.toString());
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return v instanceof Date ? ((Date) v).getTime() : v;
	}

	private static BigDecimal number(Object v) {
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		String s = property + " " + cp + " " + value;
		for (QFilter f : ands) {
			s += " and " + f;
		}
		return s;
	}
}

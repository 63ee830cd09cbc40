// Stand-in for the host platform: value conversions.
package kd.bos.isc.util.dt;

public class D {
	/** String.valueOf, null for null. */
	public static String s(Object v) {
		return v == null ? null : String.valueOf(v);
	}

	/** Boolean as is, "1"/"true" true, numbers != 0 true; null and anything else false. */
	public static boolean x(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}
}

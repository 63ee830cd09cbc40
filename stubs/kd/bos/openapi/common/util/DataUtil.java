// Stand-in for the OpenAPI library: lenient value conversions.
package kd.bos.openapi.common.util;

public class DataUtil {
	/** int of a number or numeric text; 0 for null or blank. */
	public static int i(Object o) {
		return (int) l(o);
	}

	/** long of a number or numeric text; 0 for null or blank. */
	public static long l(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		String s = s(o);
		return s == null || s.trim().isEmpty() ? 0L : Long.parseLong(s.trim());
	}

	/** Text of o (toString), null for null. */
	public static String s(Object o) {
		return o == null ? null : o.toString();
	}

	/** The throwable's message, or its class name when it has none. */
	public static String getMessage(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}
}

// Stand-in for the host platform: blank/empty checks.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class StringUtils {
	/** null, a blank string, an empty Map or Collection are blank; other objects are not. */
	public static boolean isBlank(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		return o instanceof CharSequence && o.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object o) {
		return !isBlank(o);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}

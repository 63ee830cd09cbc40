// Stand-in for the OpenAPI library: collection and map checks.
package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
}

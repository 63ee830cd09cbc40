// Stand-in for the OpenAPI library: string checks (blank text counts as empty: the preset headers hold " " for no default).
package kd.bos.openapi.common.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}

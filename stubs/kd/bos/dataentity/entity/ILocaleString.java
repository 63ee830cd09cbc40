// Stand-in for the host platform: a multi-language text, locale -> text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
	/** The current locale (setting `locale`, default zh_CN). */
	static String currentLocale() {
		return System.getProperty("locale", "zh_CN");
	}

	default String getLocaleValue() {
		return get(currentLocale());
	}

	default void setLocaleValue(String value) {
		put(currentLocale(), value);
	}
}

// Stand-in for the host platform: a multi-language text given by code.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
	public LocaleString() {
	}

	/** The text of the current locale. */
	public LocaleString(String value) {
		setLocaleValue(value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}

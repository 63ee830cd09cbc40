// Stand-in for the OpenAPI library: multi-language text helpers.
package kd.bos.openapi.common.resource;

import kd.bos.dataentity.entity.LocaleString;

public class MulLangUtil {
	/** A LocaleString holding text in the current locale. */
	public static LocaleString getLocaleStringBySingle(String text) {
		return new LocaleString(text);
	}
}

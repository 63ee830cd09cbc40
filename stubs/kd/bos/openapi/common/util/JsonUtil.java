// Stand-in for the OpenAPI library: JSON helpers over fastjson.
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {
	public static String toJsonString(Object o) {
		return JSON.toJSONString(o);
	}

	/** o as plain JSON values: beans and maps become Maps (in order), arrays and collections Lists, recursively. */
	public static Object toJSON(Object o) {
		return JSON.parse(JSON.toJSONString(o), Feature.OrderedField);
	}

	/** o as pretty-printed JSON text. */
	public static String format(Object o) {
		return JSON.toJSONString(o, SerializerFeature.PrettyFormat);
	}

	public static <T> T parseObject(String text, Class<T> clazz, Feature... features) {
		return JSON.parseObject(text, clazz, features);
	}
}

// Stand-in for the OpenAPI library: JSON writing (done with fastjson).
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

public class JacksonUtil {
	/** o as JSON text; a String becomes a quoted JSON string. */
	public static String writeValueAsString(Object o) {
		return JSON.toJSONString(o);
	}
}

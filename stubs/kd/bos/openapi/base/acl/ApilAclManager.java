// Stand-in for the OpenAPI library: cache of API access-control models by API url.
package kd.bos.openapi.base.acl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApilAclManager {
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	public static Object getApiAclModel(String url) {
		return CACHE.get(url);
	}

	public static void putApiAclModel(String url, Object model) {
		CACHE.put(url, model);
	}

	public static void removeApiAclModel(String url) {
		if (url != null) {
			CACHE.remove(url);
		}
	}
}

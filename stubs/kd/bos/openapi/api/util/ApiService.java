// Stand-in for the OpenAPI library: the services behind operation APIs and the shape of each one's result data.
package kd.bos.openapi.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public enum ApiService {
	QUERY, SAVE, DELETE, OPERATE;

	/** The service of op (any case); other operation keys are OPERATE. */
	public static ApiService getTypeByOp(String op) {
		for (ApiService service : values()) {
			if (service.name().equalsIgnoreCase(op)) {
				return service;
			}
		}
		return OPERATE;
	}

	/** A sample of the data this service returns, every value filled. */
	public Object getResultType() {
		Map<String, Object> data = new LinkedHashMap<>();
		if (this == QUERY) {
			data.put("filter", "");
			data.put("totalCount", -1);
			data.put("lastPage", true);
			data.put("pageNo", 1);
			data.put("pageSize", 10);
			data.put("rows", new ArrayList<>());
		} else {
			data.put("successCount", 0);
			data.put("failCount", 0);
			data.put("result", new ArrayList<>());
		}
		return data;
	}
}

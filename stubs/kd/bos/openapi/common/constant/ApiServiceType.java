// Stand-in for the OpenAPI library: API service types; the ordinal is the stored apiservicetype code.
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
	OPERATION("openapi_apilist", "operation"),
	STANDARD("openapi_apilist", "standard"),
	CUSTOM("openapi_customapi", "custom"),
	SCRIPT("openapi_scriptapi", "script");

	private final String entityName;
	private final String operation;

	ApiServiceType(String entityName, String operation) {
		this.entityName = entityName;
		this.operation = operation;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getOperation() {
		return operation;
	}
}

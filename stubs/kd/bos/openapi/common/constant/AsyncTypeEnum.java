// Stand-in for the OpenAPI library: value of the isasync combo for an asynchronous API.
package kd.bos.openapi.common.constant;

public enum AsyncTypeEnum {
	ASYNC("1");

	private final String value;

	AsyncTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

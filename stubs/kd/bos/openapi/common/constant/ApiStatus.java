// Stand-in for the OpenAPI library: API status codes (only the disabled one is needed).
package kd.bos.openapi.common.constant;

public enum ApiStatus {
	DISABLE("D");

	private final String code;

	ApiStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

// Stand-in for the OpenAPI library: HTTP methods with the httpmethod combo code.
package kd.bos.openapi.common.constant;

public enum HttpMethod {
	GET("0"), POST("1"), PUT("2"), DELETE("3");

	private final String code;

	HttpMethod(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

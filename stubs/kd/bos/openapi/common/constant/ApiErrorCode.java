// Stand-in for the OpenAPI library: error codes of OpenApiException.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
	Data_Invalid("400"),
	Data_Duplicate("409"),
	ERROR("500");

	private final String code;

	ApiErrorCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

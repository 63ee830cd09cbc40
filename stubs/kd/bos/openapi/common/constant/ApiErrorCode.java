// Stand-in for the OpenAPI library: error codes of OpenApiException.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
	Data_Invalid,
	Data_Duplicate,
	ERROR
}

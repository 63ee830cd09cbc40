// Stand-in for the OpenAPI library: the unchecked OpenAPI error; the message is formatted with its args.
package kd.bos.openapi.common.exception;

import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends KDException {
	public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
		this(null, errorCode, message, args);
	}

	public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
		super(args == null || args.length == 0 ? message : String.format(message, args), cause);
	}
}

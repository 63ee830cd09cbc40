// Stand-in for the OpenAPI library: the envelope of an API's result (status, errorCode, message, data).
package kd.bos.openapi.common.result;

public class OpenApiResult {
	private boolean status = true;
	private String errorCode = "0";
	private String message = "";
	private Object data;

	public static Builder builder() {
		return new Builder();
	}

	public boolean isStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public static class Builder {
		/** A successful result carrying data. */
		public OpenApiResult success(Object data) {
			OpenApiResult result = new OpenApiResult();
			result.setData(data);
			return result;
		}
	}
}

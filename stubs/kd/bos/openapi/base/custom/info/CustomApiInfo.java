// Stand-in for the OpenAPI library: a custom API read from an annotated method (a fastjson bean).
package kd.bos.openapi.base.custom.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.constant.HttpMethod;

public class CustomApiInfo {
	private String number;
	private String name;
	private HttpMethod httpMethod;
	private List<CustomApiParam> request = new ArrayList<>();
	private List<CustomApiParam> response = new ArrayList<>();
	private List<CustomApiHeader> headers = new ArrayList<>();
	private List<CustomApiErrorCode> errorCodes = new ArrayList<>();

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getNameML() {
		return new LocaleString(name);
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public List<CustomApiParam> getRequest() {
		return request;
	}

	public List<CustomApiParam> getResponse() {
		return response;
	}

	public void setResponse(List<CustomApiParam> response) {
		this.response = response;
	}

	public List<CustomApiHeader> getHeaders() {
		return headers;
	}

	public List<CustomApiErrorCode> getErrorCodes() {
		return errorCodes;
	}
}

// Stand-in for the OpenAPI library: how a custom API is defined.
package kd.bos.openapi.common.constant;

public enum ApiDefType {
	/** read from an annotated class or a registered microservice */
	AUTOSCAN("autoscan", "自动扫描"),
	/** entered by hand */
	MANUAL("manual", "手工定义");

	private final String code;
	private final String name;

	ApiDefType(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}

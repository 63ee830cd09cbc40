// Stand-in for the OpenAPI library: where a custom API's methods come from (plugintype combo value).
package kd.bos.openapi.common.constant;

public enum PluginTypeEnum {
	/** an annotated API class */
	DEFAULT("0"),
	/** a registered microservice */
	MSERVICE("1");

	private final String value;

	PluginTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

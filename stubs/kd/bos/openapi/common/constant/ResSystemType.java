// Stand-in for the OpenAPI library: resource project names for loadKDString.
package kd.bos.openapi.common.constant;

public enum ResSystemType {
	FORM_PLUGIN("bos-open-formplugin");

	private final String type;

	ResSystemType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}

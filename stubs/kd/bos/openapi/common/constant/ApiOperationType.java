// Stand-in for the OpenAPI library: operation types of operation APIs and the plug-in interface of each.
package kd.bos.openapi.common.constant;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

public enum ApiOperationType {
	QUERY(ApiPlugin.ApiQueryPlugin.class),
	SAVE(ApiPlugin.ApiSavePlugin.class),
	DELETE(ApiPlugin.ApiDeletePlugin.class),
	/** any other operation key (submit, audit, ...) */
	OPERATE(ApiPlugin.ApiOperatePlugin.class);

	private final Class<? extends ApiPlugin> pluginClass;

	ApiOperationType(Class<? extends ApiPlugin> pluginClass) {
		this.pluginClass = pluginClass;
	}

	public Class<? extends ApiPlugin> getPluginClass() {
		return pluginClass;
	}

	/** The type named by op (any case); other operation keys are OPERATE. */
	public static ApiOperationType getTypeByOp(String op) {
		for (ApiOperationType type : values()) {
			if (type.name().equalsIgnoreCase(op)) {
				return type;
			}
		}
		return OPERATE;
	}
}

// Stand-in for the OpenAPI library: base of the operation plug-ins, one sub-interface per operation type.
package kd.bos.openapi.api.plugin.upper;

public interface ApiPlugin {
	interface ApiQueryPlugin extends ApiPlugin {
	}

	interface ApiSavePlugin extends ApiPlugin {
	}

	interface ApiDeletePlugin extends ApiPlugin {
	}

	interface ApiOperatePlugin extends ApiPlugin {
	}
}

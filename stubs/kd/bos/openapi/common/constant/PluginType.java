// Stand-in for the OpenAPI library: the plug-in interfaces an extension plug-in implements.
package kd.bos.openapi.common.constant;

public enum PluginType {
	ApiPlugin, ApiSerializerPlugin, ApiDeserializerPlugin
}

// Stand-in for the OpenAPI library: marker of a plug-in that serializes an API's result.
package kd.bos.openapi.api.plugin;

public interface ApiSerializerPlugin {
}

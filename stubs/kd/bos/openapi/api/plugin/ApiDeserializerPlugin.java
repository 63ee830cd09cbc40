// Stand-in for the OpenAPI library: marker of a plug-in that deserializes an API's request.
package kd.bos.openapi.api.plugin;

public interface ApiDeserializerPlugin {
}

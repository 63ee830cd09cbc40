package demo;

import kd.bos.openapi.api.plugin.ApiSerializerPlugin;

/** Example extension plug-in of an API: serializes the API's result (register it in the plug-in manager). */
public class DemoSerializerPlugin implements ApiSerializerPlugin {
    public String serialize(Object result) {
        return null;
    }
}

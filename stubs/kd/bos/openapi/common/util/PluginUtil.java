// Stand-in for the OpenAPI library: reads the extension plug-in list JSON ([{"className":..,"enabled":true}]).
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.Plugin;

public class PluginUtil {
	public static List<Plugin> getPlugins(String pluginJson) {
		return StringUtil.isEmpty(pluginJson) ? new ArrayList<>() : JSON.parseArray(pluginJson, Plugin.class);
	}
}

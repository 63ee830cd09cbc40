// Stand-in for the OpenAPI library: an extension plug-in class and the plug-in interfaces it implements.
package kd.bos.openapi.common.model;

import java.util.Set;

import kd.bos.openapi.common.constant.PluginType;

public class PluginInfo {
	private final String className;
	private final Set<PluginType> pluginTypes;

	public PluginInfo(String className, Set<PluginType> pluginTypes) {
		this.className = className;
		this.pluginTypes = pluginTypes;
	}

	public String getClassName() {
		return className;
	}

	public Set<PluginType> getPluginTypes() {
		return pluginTypes;
	}
}

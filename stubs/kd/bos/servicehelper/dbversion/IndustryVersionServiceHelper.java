// Stand-in for the host platform: the platform version, setting `platform.version`.
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {
	public static IndustryVersionInfo getVersion(String a, String b) {
		return new IndustryVersionInfo(System.getProperty("platform.version", "5.0.002.1"));
	}
}

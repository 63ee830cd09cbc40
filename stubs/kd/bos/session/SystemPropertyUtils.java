// Stand-in for the host platform: tenant properties, read from the system property of the same key.
package kd.bos.session;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty(key);
	}
}

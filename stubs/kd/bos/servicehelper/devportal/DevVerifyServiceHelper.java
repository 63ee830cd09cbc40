// Stand-in for the host platform: environment checks, setting `oem`.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
	public static boolean isOEMEnv() {
		return Boolean.parseBoolean(System.getProperty("oem", "false"));
	}
}

// Stand-in for the OpenAPI library: services reading OpenAPI system parameters and the billing flag from system properties.
package kd.bos.openapi.common.spi;

public class OpenApiDataServiceFactory {
	public static OpenApiDataService getOpenApiDataService() {
		return new OpenApiDataService();
	}

	/** Billing is on when the property bill.enabled is true. */
	public static OpenApiBillService getOpenApiBillService() {
		return () -> Boolean.parseBoolean(System.getProperty("bill.enabled", "false"));
	}

	public static class OpenApiDataService {
		/** The system parameter key, from the property sysparam.&lt;key&gt;, else dflt. */
		public String getSysParameter(String key, String dflt) {
			return System.getProperty("sysparam." + key, dflt);
		}
	}
}

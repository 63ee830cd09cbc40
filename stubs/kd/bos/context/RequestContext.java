// Stand-in for the host platform: the current request (settings `tenant.id`, `client.url`, `session.id`).
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();

	public static RequestContext get() {
		return CURRENT;
	}

	public String getTenantId() {
		return System.getProperty("tenant.id", "tenant");
	}

	public String getClientFullContextPath() {
		return System.getProperty("client.url", "http://localhost:8880/ierp/");
	}

	public String getGlobalSessionId() {
		return System.getProperty("session.id", "session");
	}
}

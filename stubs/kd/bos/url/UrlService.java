// Stand-in for the host platform: the domain URL, setting `domain.url`.
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		return System.getProperty("domain.url", "http://localhost:8880/ierp");
	}
}

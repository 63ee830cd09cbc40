// Stand-in for the host platform: the current developer (ISV), setting `isv.id`.
package kd.bos.servicehelper;

public class ISVServiceHelper {
	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("isv.id", "kingdee"));
	}

	public static class ISVInfo {
		private final String id;

		public ISVInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}

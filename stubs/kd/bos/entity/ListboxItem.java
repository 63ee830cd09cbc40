// Stand-in for the host platform: an item of a list box.
package kd.bos.entity;

public class ListboxItem {
	private final String id;
	private final String caption;

	public ListboxItem(String id, String caption) {
		this.id = id;
		this.caption = caption;
	}

	public String getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}
}

// Stand-in for the OpenAPI library: a request header of a custom API.
package kd.bos.openapi.base.custom.info;

import kd.bos.dataentity.entity.LocaleString;

public class CustomApiHeader {
	private String name;
	private String desc;
	private String example;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public LocaleString getDescML() {
		return new LocaleString(desc);
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public LocaleString getExampleML() {
		return new LocaleString(example);
	}
}

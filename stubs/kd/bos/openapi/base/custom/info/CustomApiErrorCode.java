// Stand-in for the OpenAPI library: an error code of a custom API.
package kd.bos.openapi.base.custom.info;

import kd.bos.dataentity.entity.LocaleString;

public class CustomApiErrorCode {
	private String code;
	private String desc;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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
}

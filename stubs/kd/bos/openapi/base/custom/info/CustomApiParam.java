// Stand-in for the OpenAPI library: a request or response parameter of a custom API, with its nested children.
package kd.bos.openapi.base.custom.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.util.JacksonUtil;

public class CustomApiParam {
	private String paramName;
	private String paramType;
	private boolean required;
	private Object example;
	private String desc;
	private int level;
	private boolean mulValue;
	private boolean pathVariable;
	private List<CustomApiParam> childList = new ArrayList<>();

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Object getExample() {
		return example;
	}

	public void setExample(Object example) {
		this.example = example;
	}

	/** The example as the form shows it: JSON text, "-" when there is none. */
	public LocaleString getExampleML() {
		return new LocaleString(example == null || "".equals(example) ? "-" : JacksonUtil.writeValueAsString(example));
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isMulValue() {
		return mulValue;
	}

	public void setMulValue(boolean mulValue) {
		this.mulValue = mulValue;
	}

	public boolean isPathVariable() {
		return pathVariable;
	}

	public void setPathVariable(boolean pathVariable) {
		this.pathVariable = pathVariable;
	}

	public List<CustomApiParam> getChildList() {
		return childList;
	}
}

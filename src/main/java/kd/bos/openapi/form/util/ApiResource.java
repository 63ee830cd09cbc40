/*
 * Wraps a script API's id, number and name in a Triple. Equality and hash use the id alone, so two
 * resources with the same id but different names count as one node in sets and maps, while
 * toString shows the number.
 */
package kd.bos.openapi.form.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.Triple;

/**
 * 脚本API资源：id、编码、名称（资源引用图的节点，按id判断相等）
 */
public class ApiResource extends Triple<Long, String, String> {

	public ApiResource(long id, String number, String name) {
		super(id, number, name);
	}

	/**
	 * @param api 已加载的脚本API（openapi_scriptapi）
	 */
	public ApiResource(DynamicObject api) {
		this(api.getLong("id"), api.getString("number"), api.getString("name"));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ApiResource && getA().equals(((ApiResource) obj).getA());
	}

	@Override
	public int hashCode() {
		return getA().hashCode();
	}

	@Override
	public String toString() {
		return getB();
	}
}

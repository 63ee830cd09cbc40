package kd.bos.openapi.form.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.base.custom.CustomApiUtil;

/**
 * 请求/响应参数分录转为示例数据
 */
public class OpenApiDataToJsonFormatUtils {

	private OpenApiDataToJsonFormatUtils() {
	}

	/**
	 * 分录行转为嵌套的示例Map（Struct行嵌套子行，多值行为列表）
	 *
	 * @param rows     参数分录行
	 * @param entryKey 分录标识（bodyentryentity 或 respentryentity）
	 */
	public static Object transferToMap(DynamicObjectCollection rows, String entryKey) {
		return CustomApiUtil.getCustomParams(entryKey, rows);
	}
}

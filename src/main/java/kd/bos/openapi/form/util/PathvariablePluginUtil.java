/*
 * Handles request parameters flagged as path variables in the `bodyentryentity` rows of a form
 * model. `handlePvUrlformat` validates first, so a bad flagged row throws before `pvurlformat` is
 * written. It then stores `urlformat` with one /{name} segment appended per flagged row, or an
 * empty string when no row is flagged. `splicePathVariable` and `replaceUrlPathVariableToExample`
 * walk the same flagged rows in entry order through `getPathVariables`: the first builds the
 * templated address and the second fills its placeholders with example values.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 路径变量：请求参数分录中勾选了“路径变量”的行，按行顺序拼在请求地址后（/{参数名}）
 */
public class PathvariablePluginUtil {

	private static final String BODYENTRYENTITY = "bodyentryentity";
	private static final String ISPATHVARIABLE = "ispathvariable";
	private static final String PARAMNAME = "paramname";
	private static final String PARAMTYPE = "paramtype";
	private static final String EXAMPLE = "example";
	private static final String PID = "pid";
	private static final String BODY_LEVEL = "body_level";
	private static final String REQMULVALUE = "is_req_mul_value";
	private static final String KEY_URLFORMAT = "urlformat";
	private static final String KEY_PVURLFORMAT = "pvurlformat";
	private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

	private PathvariablePluginUtil() {
	}

	/**
	 * 保存前：校验路径变量，并把带路径变量的地址写入pvurlformat（无路径变量时清空）
	 */
	public static void handlePvUrlformat(IDataModel model, IFormView view, String formId) {
		// Must come first: the first invalid flagged row throws, so nothing is written for a bad
		// model.
		checkPvButInvalid(model);
		String url = (String) model.getValue(KEY_URLFORMAT);
		// An empty value when nothing is flagged clears a templated address left over from an
		// earlier save.
		model.setValue(KEY_PVURLFORMAT, getPathVariables(model).isEmpty() ? "" : splicePathVariable(url, model));
	}

	/**
	 * 把地址中的 {参数名} 替换为该参数的示例值（去掉JSON引号）
	 */
	public static String replaceUrlPathVariableToExample(IDataModel model, String url) {
		for (DynamicObject row : getPathVariables(model)) {
			// `String.replace` throws on null, so a missing example becomes empty and its
			// placeholder is simply removed.
			String example = row.getString(EXAMPLE) == null ? "" : row.getString(EXAMPLE);
			// Strips one pair of surrounding double quotes, as in a JSON string example. For
			// example, "A001" gives A001, turning /orders/{no} into /orders/A001. The length check
			// stops a lone quote from producing `substring(1, 0)`, which would throw.
			if (example.length() >= 2 && example.startsWith("\"") && example.endsWith("\"")) {
				example = example.substring(1, example.length() - 1);
			}
			// Replaces every occurrence; a flagged name with no placeholder in the url leaves it
			// unchanged.
			url = url.replace("{" + row.getString(PARAMNAME) + "}", example);
		}
		return url;
	}

	/**
	 * 校验勾选为路径变量的参数：须有名称、为第一层参数、不能是Struct或Any、不能是多值
	 */
	public static void checkPvButInvalid(IDataModel model) {
		// Counts every row, flagged or not, so messages give the row's 1-based position in the
		// whole entry.
		int index = 0;
		for (DynamicObject row : model.getEntryEntity(BODYENTRYENTITY)) {
			index++;
			if (!row.getBoolean(ISPATHVARIABLE)) {
				continue;
			}
			String name = row.getString(PARAMNAME);
			String type = row.getString(PARAMTYPE);
			String msg = null;
			if (StringUtil.isEmpty(name)) {
				msg = String.format(ResManager.loadKDString("请求参数第%s行设为路径变量，参数名称不能为空。", "PathvariablePluginUtil_0", BOS_OPEN_FORMPLUGIN), index);
			} else if (row.getLong(PID) != 0L || row.getInt(BODY_LEVEL) > 1) {
				msg = String.format(ResManager.loadKDString("路径变量“%s”必须是第一层参数。", "PathvariablePluginUtil_1", BOS_OPEN_FORMPLUGIN), name);
			} else if (DataType.STRUCT.type().equals(type) || DataType.ANY.type().equals(type)) {
				msg = String.format(ResManager.loadKDString("路径变量“%s”的参数类型不能是Struct或Any。", "PathvariablePluginUtil_2", BOS_OPEN_FORMPLUGIN), name);
			} else if (row.getBoolean(REQMULVALUE)) {
				msg = String.format(ResManager.loadKDString("路径变量“%s”不能是多值参数。", "PathvariablePluginUtil_3", BOS_OPEN_FORMPLUGIN), name);
			}
			// Rules are tried in order and only the first failure of a row is reported; the first
			// bad row ends the loop by throwing.
			if (msg != null) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, msg);
			}
		}
	}

	/**
	 * 在地址后按行顺序拼接尚未出现的 /{参数名}，重复调用结果不变
	 */
	public static String splicePathVariable(String url, IDataModel model) {
		// A null url is treated as empty, so the result then begins with the first /{name}.
		StringBuilder builder = new StringBuilder(url == null ? "" : url);
		for (DynamicObject row : getPathVariables(model)) {
			String name = row.getString(PARAMNAME);
			String pv = "/{" + name + "}";
			// Skips nameless rows and segments already present, so running it on its own output
			// changes nothing. For example, /orders/{id} with flagged rows id and type gives
			// /orders/{id}/{type}, and a second call gives the same.
			if (StringUtil.isNotEmpty(name) && builder.indexOf(pv) < 0) {
				builder.append(pv);
			}
		}
		return builder.toString();
	}

	/**
	 * Returns a new list of the flagged rows in entry order, empty when none is flagged.
	 */
	private static List<DynamicObject> getPathVariables(IDataModel model) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : model.getEntryEntity(BODYENTRYENTITY)) {
			if (row.getBoolean(ISPATHVARIABLE)) {
				rows.add(row);
			}
		}
		return rows;
	}
}

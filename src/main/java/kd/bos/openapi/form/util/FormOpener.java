/*
 * Static helpers that build a FormShowParameter from a form id, an optional caption and custom
 * parameters, then show it from a plug-in's view, either as a modal or inside the flex_test
 * container, plus two ways of showing an error message.
 */
package kd.bos.openapi.form.util;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开表单、显示错误信息的通用方法
 */
public class FormOpener {

	/**
	 * API测试表单
	 */
	public static final String FORM_TESTAPI = "openapi_testapi_l";
	/**
	 * API测试表单所在的容器
	 */
	public static final String FLEX_TEST = "flex_test";

	private FormOpener() {
	}

	/**
	 * 以模态方式打开表单
	 *
	 * @param plugin   当前插件，关闭回调回到此插件
	 * @param formId   表单标识
	 * @param caption  标题，可为空
	 * @param params   自定义参数，可为空
	 * @param actionId 关闭回调标识，为空时不回调
	 */
	public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
		FormShowParameter parameter = buildParameter(formId, caption, params);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		if (actionId != null) {
			// The callback targets the given plug-in with actionId as its key, so that plug-in can
			// tell which form closed; without an actionId no callback is set.
			parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		}
		plugin.getView().showForm(parameter);
	}

	/**
	 * 在flex_test容器中打开API测试表单，关闭时回调openapi_testapi_l（调用方均不传actionId，忽略）
	 */
	public static void showApiTestForm(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String actionId) {
		FormShowParameter parameter = buildParameter(FORM_TESTAPI, caption, params);
		// The test form opens inside flex_test, and that container is made visible before the form
		// is shown.
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(FLEX_TEST);
		parameter.setCloseCallBack(new CloseCallBack(plugin, FORM_TESTAPI));
		plugin.getView().setVisible(Boolean.TRUE, FLEX_TEST);
		plugin.getView().showForm(parameter);
	}

	/**
	 * 弹出错误信息，详情为异常堆栈
	 */
	public static void showErrorMessage(IFormView view, Exception e) {
		// An exception without a message shows its class name instead; the full stack trace goes
		// into the details.
		String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		view.showMessage(msg, ExceptionUtils.getStackTrace(e), MessageTypes.Default);
	}

	/**
	 * 弹出错误信息
	 */
	public static void showErrorMessage(IFormView view, String title, String msg) {
		view.showMessage(title, msg, MessageTypes.Default);
	}

	private static FormShowParameter buildParameter(String formId, String caption, Map<String, Object> params) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		if (caption != null) {
			parameter.setCaption(caption);
		}
		if (params != null) {
			// Each entry becomes one custom parameter under its key; a null caption or params
			// leaves the parameter's defaults.
			params.forEach(parameter::setCustomParam);
		}
		return parameter;
	}
}

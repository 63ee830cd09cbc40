/*
 * Static helpers shared by the API maintenance form plugins. They move selected fields into and
 * out of the key/value extension entry, keep the request-header grid seeded with the preset
 * Content-Type, accessToken and Idempotency-Key rows, and validate a record before save: number
 * and URL text, version format, group, plugin classes and resource reference cycles. Save checks
 * report a failure either by cancelling the passed event with a notification or by throwing
 * OpenApiException. Field lists live in two static collections filled once at class load.
 * saveInEntryMap drives both beforeSaveSetExtEntry and the beforeLoadGetExtEntry overloads, so a
 * key added there is written and read back the same way. Other helpers open related forms or
 * rebuild the response-parameter entry for query operations.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.dts.EntityDts;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.AsyncTypeEnum;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.PluginType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.graph.DirectedGraph;
import kd.bos.openapi.common.model.PluginInfo;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.PluginUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.Triple;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;

/**
 * 接口维护表单 插件通用方法
 *
 */
public class ApiPluginUtil {

	/**
	 * Shared logger; used only when probing an extension plugin class fails in checkPlugin.
	 */
	private static Log log = LogFactory.getLog(ApiPluginUtil.class);
	/**
	 * 请求头分录实体
	 */
	private static final String KEY_HEADER_ENTRY = "headerentryentity";


	/**
	 * 请求头 参数名称
	 */
	private static final String HEADERNAME = "headername";
	/**
	 * id字段
	 */
	public static final String ID = "id";

	/**
	 * ISV id that checkIsKingdee compares against both the record's isvid and the current
	 * developer's id.
	 */
	private static final String ISV_KINGDEE="kingdee";
	/**
	 * 编码字段
	 */
	private static final String KEY_NUMBER = "number";
	/**
	 * 请求地址字段
	 */
	private static final String KEY_URLFORMAT = "urlformat";

	private static final String  COSMIC_MATCH="[1-9]\\d*[.]\\d+[.]\\d+";

	/**
	 * 允许匿名字段
	 */
	private static final String KEY_ALLOWGUEST = "allowguest";

	/**
	 * 扩展实体-key字段
	 */
	private static final String EXT_KEY = "ext_key";
	/**
	 * 扩展实体-value字段
	 */
	private static final String EXT_VALUE = "ext_value";

	/**
	 *  构造请求参数的控件
	 */
	private static final String BODYTAB = "bodytab";
	/**
	 * Key of the tab container that bodyOrQueryTabVisible switches; public, unlike the other
	 * control keys.
	 */
	public static final String TABAP = "tabap";

	/**
	 * 开发包字段
	 */
	private static final String KEY_BIZOBJECT = "bizobject";
	/**
	 * 保存操作
	 */
	private static final String SAVE = "save";
	/**
	 * 操作
	 */
	private static final String KEY_OPERATION = "operation";


	/**
	 * 全路径
	 */
	private static final String FULLURLFORMAT = "fullurlformat";

	/**
	 * Property names for which isSaveIgnoreIsvId returns true; filled once in the static block and
	 * only read afterwards.
	 */
	private static final Set<String> saveIgnoreStatusSet = new HashSet<>();

	/**
	 * Maps a form id to a comma-joined list of field names that are stored as rows of the
	 * "extentity" entry instead of as their own columns; the list is split on "," when read, so
	 * names must not contain commas.
	 */
	private static final Map<String, String> saveInEntryMap = new HashMap<>();

	static {
		//只在保存时忽略校验的属性字段
		saveIgnoreStatusSet.add("isdyobjresult");
		saveIgnoreStatusSet.add("isonlythirdappauth");
		saveIgnoreStatusSet.add("isoutparawithoutstatus");
		saveIgnoreStatusSet.add("org_author_filter");
		saveIgnoreStatusSet.add("maxsaveentrysize");
		saveIgnoreStatusSet.add("allowguest");
		saveIgnoreStatusSet.add("check_repeat_req");
		saveIgnoreStatusSet.add("ismulilang");
		saveIgnoreStatusSet.add("isserializedefaultvalue");
		saveIgnoreStatusSet.add("privacy_transdatatag");
		saveIgnoreStatusSet.add("fullurlformat");
		saveIgnoreStatusSet.add("isdesensitize");
		saveIgnoreStatusSet.add("indigesttemplate");
		saveIgnoreStatusSet.add("outdigesttemplate");


		// The API list form keeps five fields in the extension entry; the custom and script API
		// forms keep only hiddenplugin and pvurlformat.
		List<String>  openapi_apilist_keys = Arrays.asList("maxsaveentrysize","hiddenplugin","ismulilang","pvurlformat","isserializedefaultvalue");
		//自定义接口哪些字段要放在扩展实体里存储
		List<String>  openapi_customapi_keys = Arrays.asList("hiddenplugin","pvurlformat");

		List<String>  openapi_scriptapi_keys = Arrays.asList("hiddenplugin","pvurlformat");


		// Values are joined here and split again by the ext-entry helpers, e.g.
		// "hiddenplugin,pvurlformat" for the custom and script forms.
		saveInEntryMap.put("openapi_apilist",String.join(",", openapi_apilist_keys));
		saveInEntryMap.put("openapi_customapi",String.join(",", openapi_customapi_keys));
		saveInEntryMap.put("openapi_scriptapi",String.join(",", openapi_scriptapi_keys));
	}

	/**
	 * 某些自定义的属性保存到扩展实体中
	 * @param model
	 * @param formId
	 */
	public static void beforeSaveSetExtEntry(IDataModel model, String formId)
	{
		// Only the entry whose key equals formId is used; the return inside the lambda skips to
		// the next map entry rather than leaving the method. For "openapi_customapi" the current
		// hiddenplugin and pvurlformat values are upserted into extentity, while an unknown formId
		// writes nothing.
		saveInEntryMap.forEach(( mapKey, mapValue)->{
			if(!mapKey.equals(formId))
			{
				return;
			}

			String[] splitKey = mapValue.split(",");
			Arrays.stream(splitKey).forEach(key -> {
				setValueToExtEntry(key, model.getValue(key), model);
			});

		});
	}





	/**
	 * 某些自定义的属性从扩展实体中获取
	 * @param model
	 */
	public static void beforeLoadGetExtEntry(IDataModel model)
	{

		// Unlike the formId overload, this reads the keys of all three forms, so hiddenplugin and
		// pvurlformat are each read and set three times with the same value.
		saveInEntryMap.values().stream().flatMap(v -> Arrays.stream(v.split(","))).forEach(mapValue->{
			Object value = getValueFromExtEntry(mapValue, model);
			// maxsaveentrysize comes back as an untyped ext_value, so DataUtil.i converts it
			// before it is set on the model.
			if(mapValue.equals("maxsaveentrysize"))
			{
				model.setValue("maxsaveentrysize",DataUtil.i(value));
			}else
			{
				model.setValue(mapValue,value);
			}
		});
	}

	public static void beforeLoadGetExtEntry(IDataModel model, String formId)
	{
		// beginInit and endInit bracket the writes so they are applied in the model's init mode;
		// endInit has to run after the loop to leave that mode.
		model.beginInit();
		saveInEntryMap.forEach(( mapKey, mapValue)->{
			if(mapKey.equals(formId)) {
				String[] splitKey = mapValue.split(",");
				Arrays.stream(splitKey).forEach(key -> {
					Object value = getValueFromExtEntry(key, model);
					if(key.equals("maxsaveentrysize"))
					{
						model.setValue("maxsaveentrysize",DataUtil.i(value));
					}else
					{
						model.setValue(key,value);
					}
				});
			}
		});
		model.endInit();

	}



	public static Object getValueFromExtEntry(String key,IDataModel model)
	{
		// An empty extension entry returns null at once instead of scanning.
		DynamicObjectCollection extEntity = model.getDataEntity(true).getDynamicObjectCollection("extentity");

		if(CollectionUtils.isEmpty(extEntity))
		{
			return null;
		}

		Object value=null;
		// There is no break, so if several rows carry the same ext_key the value of the last one
		// wins; setValueToExtEntry likewise updates every matching row.
		for(DynamicObject obj:extEntity)
		{
			if(key.equals(obj.getString("ext_key")))
				value=obj.get("ext_value");

		}
		return value;

	}

	/**
	 * Upserts a key/value pair: every row whose ext_key equals key gets the new value, and one row
	 * is appended only when none matches, so calling it twice with the same key still leaves a
	 * single row.
	 */
	public static void setValueToExtEntry(String key, Object value,IDataModel model)
	{
		DynamicObjectCollection extEntity = model.getDataEntity(true).getDynamicObjectCollection("extentity");

		// An empty entry is handled by appending directly, without the scan below.
		if(CollectionUtils.isEmpty(extEntity))
		{
			DynamicObject row = extEntity.addNew();
			row.set("ext_key",key);
			row.set("ext_value",value);
			return;

		}

		boolean notFound = true;
		for(DynamicObject obj: extEntity)
		{
			if(key.equals(obj.getString("ext_key"))) {
				//存在，更新value
				obj.set("ext_value",value);
				notFound=false;
			}

		}
		//不存在添加新行
		if(notFound)
		{
			DynamicObject row = extEntity.addNew();
			row.set("ext_key",key);
			row.set("ext_value",value);
		}
	}

	/**
	 * 控制允许匿名字段显示隐藏
	 */
	public static void isVisiableAnonymous(IFormView view) {
		// Reads the tenant-scoped system property login_api_support_anonymous; only the exact
		// lowercase text "true" shows the allowguest field, and any other value, including null,
		// hides it.
		String login_api_support_anonymous = SystemPropertyUtils.getProptyByTenant("login_api_support_anonymous", RequestContext.get().getTenantId());
		if("true".equals(login_api_support_anonymous)) {
			view.setVisible(Boolean.TRUE,"allowguest");
		}else {
			view.setVisible(Boolean.FALSE,"allowguest");
		}
	}


	/**
	 *  当手工选择http请求方式时，根据请求方式，显示“body“或“Query参数”
	 */
	public static void bodyOrQueryTabVisible(IFormView view) {

		// Nothing happens until an HTTP method is chosen. Method code "0" relabels the body tab as
		// query parameters and every other code labels it request body; in both cases the tabap
		// container then switches to that tab.
		if (view.getModel().getValue("httpmethod")!=null) {
			String httpMethod=view.getModel().getValue("httpmethod").toString();
			TabPage bodyTab=view.getControl(BODYTAB);
			if("0".equals(httpMethod)) {
				bodyTab.setText(new LocaleString(ResManager.loadKDString("Query参数", "OpenApiCustomApiFormPlugin_23", "bos-open-formplugin")));

			}else {
				bodyTab.setText(new LocaleString(ResManager.loadKDString("请求体", "OpenApiCustomApiFormPlugin_22", "bos-open-formplugin")));
			}
			Tab tabap=view.getControl(TABAP);
			tabap.activeTab(BODYTAB);
		}
	}

	/**
	 * Rebuilds the header grid so the three preset rows come first. Preset names are counted with
	 * isPreHeader, and if exactly three rows match, the grid is left alone. Otherwise all rows are
	 * deleted, Content-Type, accessToken and Idempotency-Key are created as rows 0 to 2, and the
	 * non-preset rows are appended in their old order. Example: [X-Trace, Content-Type] counts 1
	 * and becomes [Content-Type, accessToken, Idempotency-Key, X-Trace]; an old row named
	 * access_token is dropped, not copied.
	 */
	public static void buildHeader(IDataModel model) {
		DynamicObjectCollection header = model.getDataEntity(false).getDynamicObjectCollection(KEY_HEADER_ENTRY);
		// The clone is taken before deleteEntryData because the custom rows are copied back from
		// it after the live collection is emptied.
		DynamicObjectCollection oldHeaders = (DynamicObjectCollection)header.clone();
		int presetCount = 0;
		for (DynamicObject dynamicObject : header) {
			if (isPreHeader(dynamicObject.getString(HEADERNAME))) {
				presetCount++;
			}
		}
		if (presetCount == 3) {
			return;
		}
		model.deleteEntryData(KEY_HEADER_ENTRY);
		int index1 = model.createNewEntryRow(KEY_HEADER_ENTRY);
		model.setValue(HEADERNAME, "Content-Type", index1);
		model.setValue("headervalue", "application/json", index1);
		model.setValue("headerdes", ResManager.loadKDString("内容格式", "OpenApiFormPlugin_78", "bos-open-formplugin"), index1);
		model.setValue("headerdefaultvalue", " ", index1);
		int index2 = model.createNewEntryRow(KEY_HEADER_ENTRY);
		model.setValue(HEADERNAME, "accessToken", index2);
		model.setValue("headervalue", ResManager.loadKDString("获取的accessToken值", "OpenApiFormPlugin_76", "bos-open-formplugin"), index2);
		model.setValue("headerdes", ResManager.loadKDString("请求令牌", "OpenApiFormPlugin_77", "bos-open-formplugin"), index2);
		model.setValue("headerdefaultvalue", " ", index2);
		int index3 = model.createNewEntryRow(KEY_HEADER_ENTRY);
		model.setValue(HEADERNAME, "Idempotency-Key", index3);
		model.setValue("headervalue", ResManager.loadKDString("唯一的requestId", "OpenApiFormPlugin_94", "bos-open-formplugin"), index3);
		model.setValue("headerdes", ResManager.loadKDString("非必传参数，防止接口被重复调用", "OpenApiFormPlugin_75", "bos-open-formplugin"), index3);
		model.setValue("headerdefaultvalue", " ", index3);
		oldHeaders.forEach(it -> {
			if (isPreHeader(it.getString(HEADERNAME))) {
				return;
			}
			int index = model.createNewEntryRow(KEY_HEADER_ENTRY);
			model.setValue(HEADERNAME, it.getString(HEADERNAME), index);
			model.setValue("headervalue", it.getString("headervalue"), index);
			model.setValue("headerdes", it.getString("headerdes"), index);
			model.setValue("headerdefaultvalue", it.getString("headerdefaultvalue"), index);
		});

	}

	/**
	 * Rows with seq 1 to 3 are the preset slots and are skipped. From seq 4 on, any preset name
	 * (case-insensitive, including access_token) throws Data_Duplicate and aborts the save. The
	 * "\\r" and "\\n" arguments fill the first two placeholders with literal backslash sequences.
	 */
	public static void checkHeaderBeforeSave(IDataModel model) {
		DynamicObjectCollection headers = model.getEntryEntity("headerentryentity");
		if (!(CollectionUtils.isEmpty(headers))) {
			String name = null;
			for (DynamicObject header : headers) {
				int seq = header.getInt("seq");
				if (seq <= 3) {
					continue;
				}
				name = header.getString(HEADERNAME);
				if (isPreHeader(name)) {
					throw new OpenApiException(ApiErrorCode.Data_Duplicate, String.format(ResManager.loadKDString("请求参数->请求头部%1$s %2$s参数名称:%3$s已由系统预置，请手动移除。", "OpenApiFormPlugin_10", "bos-open-formplugin"), "\\r", "\\n", name));
				}
			}
		}

	}

	/**
	 * 校验多语言字段
	 * @param changeData 变化数据
	 * @param propName 属性
	 * @param type 属性类型
	 */
	public static void validatorMutiLang(ChangeData changeData, String propName, DataType type) {
		// The new value is cast to an entry collection; a null or empty collection leaves nothing
		// to validate.
		DynamicObjectCollection dataNewValueCollection = (DynamicObjectCollection) changeData.getNewValue();
		if(dataNewValueCollection == null || dataNewValueCollection.size() <= 0) {
			return;
		}
		dataNewValueCollection.forEach(dataNewValue -> {
			// Each row's propName text is parsed as JSON and passed to type.validator, which
			// decides whether the example fits the declared type; rows with empty text are
			// skipped.
			String newValueExample = String.valueOf(dataNewValue.get(propName));
			if(StringUtil.isEmpty(newValueExample)) {
				return;
			}
			// For STRUCT the text is first serialized by JacksonUtil and only that output is
			// parsed, instead of parsing the raw text as for the other types.
			if(type == DataType.STRUCT) {
				type.validator(JSON.parse(JacksonUtil.writeValueAsString(newValueExample)));
				return;
			}
			type.validator(JSON.parse(newValueExample));
		});
	}

	/**
	 * accessToken和Idempotency-Key请求头不允许设置默认值
	 * @param headerModel
	 * @param formView
	 */
	public static void validatorHeaders(IDataModel headerModel,IFormView formView){

		// Acts only when a default value has been entered. Name comparisons ignore case, so
		// "ACCESSTOKEN" is cleared too; each of the two checks clears the value and shows its own
		// tip.
		String value = String.valueOf(headerModel.getValue("headerdefaultvalue"));
		if (StringUtil.isEmpty(value)){
			return;
		}
		if ("accessToken".equalsIgnoreCase(String.valueOf(headerModel.getValue("headername")))){
			headerModel.setValue("headerdefaultvalue",null);
			formView.showTipNotification(ResManager.loadKDString("accessToken不支持设置默认值。", "OpenApiFormPlugin_103", "bos-open-formplugin"));
		}
		if ("Idempotency-Key".equalsIgnoreCase(String.valueOf(headerModel.getValue("headername")))){
			headerModel.setValue("headerdefaultvalue",null);
			formView.showTipNotification(ResManager.loadKDString("Idempotency-Key不支持设置默认值。", "OpenApiFormPlugin_104", "bos-open-formplugin"));
		}
	}

	/**
	 * 处理多语言字段结构
	 * @param iDataModel
	 * @param field
	 * @param localeString
	 * @param index
	 */
	public static void handleMulLang(IDataModel iDataModel, String field, ILocaleString localeString, int index) {
		// index is taken as 1-based, like an entry seq, and turned into the model's 0-based row
		// with index-1. An empty or null text in the current locale is replaced by "-" so that
		// locale holds a value after putAll merges the passed locales into the stored
		// OrmLocaleValue; the merged object is then written back.
		OrmLocaleValue localeOrmValue = ((OrmLocaleValue)iDataModel.getValue(field,(index-1)));
		if ((localeOrmValue == null) || (localeString == null)) return;
		// 当前语言文本为空时以“-”占位
		if ((null == localeString.getLocaleValue()) || ("".equals(localeString.getLocaleValue()))) {
			localeString.setLocaleValue("-");
		}
		localeOrmValue.putAll(localeString);
		iDataModel.setValue(field,localeOrmValue,(index-1));
	}

	/**
	 * 处理多语言字段结构
	 * @param iDataModel
	 * @param field
	 * @param localeString
	 */
	public static void handleMulLang(IDataModel iDataModel, String field, ILocaleString localeString) {
		// Same merge for a header-level field, but without the "-" placeholder, so empty
		// current-locale texts are merged as they are.
		OrmLocaleValue localeOrmValue = ((OrmLocaleValue)iDataModel.getValue(field));
		if ((localeOrmValue == null) || (localeString == null)) return;
		localeOrmValue.putAll(localeString);
		iDataModel.setValue(field,localeOrmValue);
	}

	/**
	 * 请求头为空时，创建默认请求头
	 * @param dataModel
	 */
	public static void preSetHeader(IDataModel dataModel) {
		// Seeds the preset headers only when the grid has no rows; a non-empty grid is not touched
		// here.
		DynamicObjectCollection header = dataModel.getDataEntity(false).getDynamicObjectCollection(KEY_HEADER_ENTRY);
		if ((header == null) || (header.size() <= 0))
			buildHeader(dataModel);
	}

	/**
	 * 检查是否是预制的参数
	 * @param name
	 * @return
	 */
	public static boolean isPreHeader(String name) {
		// Both "accesstoken" and "access_token" count as preset, so four names match although
		// buildHeader creates only three rows; all comparisons ignore case.
		if (("Content-Type".equalsIgnoreCase(name)) || ("accesstoken".equalsIgnoreCase(name)) || ("access_token".equalsIgnoreCase(name)) || ("Idempotency-Key".equalsIgnoreCase(name))) {
			return true;
		}
		return false;
	}

	/**
	 * 检查请求参数名是否有重复
	 * @param dataModel
	 * @param val
	 * @return
	 */
	public static boolean checkHeaderRepeat(IDataModel dataModel, String val) {
		// Counts every header name across all rows. The edited row counts itself, so val is a
		// duplicate only when it appears at least twice: names [Content-Type, X-A, X-A] with val
		// "X-A" give 2 and return true, while a single X-A returns false. Unlike isPreHeader, the
		// comparison is case-sensitive.
		DynamicObjectCollection header = dataModel.getDataEntity(true).getDynamicObjectCollection(KEY_HEADER_ENTRY);
		Map<Object, Object> map = new HashMap(header.size());
		header.stream().forEach(it -> {
			String headerName = it.getString(HEADERNAME);
			if (map.containsKey(headerName))
				map.put(headerName, (Integer) map.get(headerName) + 1);
			else
				map.put(headerName, 1);
		});
		if ((map.containsKey(val)) && ((Integer) map.get(val) > 1))
			return true;
		return false;
	}

	/**
	 * 检查请求参数名是否有重复
	 * @param dataModel
	 * @param view
	 * @param newVal
	 */
	public static void dealHeaderWhenChanged(IDataModel dataModel, IFormView view, String newVal) {
		// A cleared name skips the check. On a duplicate, setValue without a row index clears the
		// name in the model's current row, and the tip names the existing parameter.
		if (newVal == null) {
			return;
		}
		if (checkHeaderRepeat(dataModel, newVal)) {
			dataModel.setValue(HEADERNAME, null);
			view.showTipNotification(String.format(ResManager.loadKDString("%s 参数已存在", "OpenApiFormPlugin_81", "bos-open-formplugin"), newVal));
		}
	}

	/**
	 * 删除前，先判断是否有被预置的数据行，如果有则不能删除
	 * @param headerEntry
	 * @param model
	 * @param args
	 * @param formView
	 */
	public static void beforeDeleteHeader(EntryGrid headerEntry, IDataModel model, BeforeDoOperationEventArgs args, IFormView formView) {
		// Checks each selected row. A row is protected only when it sits at positions 0 to 2 and
		// holds a preset name, so a preset-named custom row further down can be deleted; the first
		// protected row found cancels the whole delete.
		if (headerEntry.getSelectRows().length > 0) {
			for (int index : headerEntry.getSelectRows()) {
				String headername = model.getValue(HEADERNAME, index).toString();
				if ((index < 3) && (isPreHeader(headername))) {
					args.setCancel(true);
					formView.showErrorNotification(ResManager.loadKDString("系统预置项，不能删除。", "OpenApiFormPlugin_79", "bos-open-formplugin"));
					return;
				}
			}
		}
	}


	/**
	 * 点击接口测试时，判断第三方应用是否存在，
	 * 若不存在，则确认后创建；若存在，但appid与接口测试固定的appid不一致，不允许执行接口测试操作
	 *
	 * @param evt
	 * @param plugin
	 */
	public static void createTest3rdApp(BeforeItemClickEvent evt, AbstractBasePlugIn plugin) {
		// checkIsHasApitest3rdApp can return "no3rdApp", which raises a confirm with callback id
		// "apitest" and cancels the click, or "hasSelf3rdApp", meaning a conflicting app exists,
		// which also cancels the click. Any other result lets the test proceed. The check is
		// called a second time for the second branch.
		OpenApiTestUtil util = new OpenApiTestUtil();
		if ("no3rdApp".equals(util.checkIsHasApitest3rdApp())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("apitest", plugin);
			plugin.getView().showConfirm(ResManager.loadKDString("API测试请求创建第三方应用（openapi_unittest）", "OpenApiFormPlugin_89", "bos-open-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			evt.setCancel(true);
		} else if ("hasSelf3rdApp".equals(util.checkIsHasApitest3rdApp())) {
			plugin.getView().showMessage(ResManager.loadKDString("第三方应用（openapi_unittest）已存在，请修改第三方应用编码", "OpenApiFormPlugin_90", "bos-open-formplugin"));
			evt.setCancel(true);
		}
	}

	/**
	 * 回调地址设置按钮 form表单展示
	 * @param form
	 */
	public static void callbackUrl(AbstractFormPlugin form) {
		// Passes the current record id as apiid to the opened callback list form.
		Map<String, Object> param = new HashMap(2);
		param.put("apiid", form.getView().getModel().getValue("id"));
		FormOpener.showForm(form, "openapi_callback_list", ResManager.loadKDString("回调地址列表", "OpenApiFormPlugin_80", "bos-open-formplugin"), param, null);
	}

	/**
	 * 已废弃，始终允许编辑
	 */
	@Deprecated
	public static Boolean isAllowEdit(IDataModel dataModel, IFormView formView) {
		return true;
	}

	/**
	 * 保存前二次确认
	 *
	 * @param formView
	 * @param evt
	 */
	public static Boolean confirmBeforeSave(IFormView formView, BeforeItemClickEvent evt) {
		// New records, marked by the page-cache flag isNew, skip the prompt. For status B or C the
		// click is cancelled and a Yes/No box is raised; the answer arrives through the
		// "update_api" confirm callback, and false tells the caller the save did not go ahead. Any
		// other status returns true at once.
		if ("true".equals(formView.getPageCache().get("isNew"))) {
			return true;
		}
		String status = formView.getModel().getValue("status").toString();
		//为发布或维护才需要弹出确认框
		if ("B".equals(status) || "C".equals(status)) {
			formView.showConfirm(ResManager.loadKDString("更改接口信息可能会影响已发布或维护中的接口调用，请确认是否要修改？", "ApiPluginUtil_8", "bos-open-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("update_api"));
			evt.setCancel(true);
			return false;
		}
		return true;
	}

	/**
	 * 是否显示系统接口
	 * @param formView
	 * @return
	 */
	public static String getVisibleSysApi(IFormView formView) {
		// Cached per page: the system parameter is_view_sysapi (default "false") is read only on
		// the first call for a view, and later calls return the cached text.
		String isVisibleSysApi = formView.getPageCache().get("isVisibleSysApi");
		if (isVisibleSysApi == null) {
			isVisibleSysApi = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_view_sysapi", "false");
			formView.getPageCache().put("isVisibleSysApi", isVisibleSysApi);
		}
		return isVisibleSysApi;
	}

	/**
	 * 当接口属于金蝶而当前开发商不是金蝶时，不允许编辑
	 * @param model
	 */
	public static void checkIsKingdee(IDataModel model) {
		// Blocks edits only when the record belongs to "kingdee" and the current developer is
		// someone else; a null isvid is treated as "" and never blocks.
		String isvId = ISVServiceHelper.getISVInfo().getId();
		String apiIsvId=model.getValue("isvid")==null?"":(String)model.getValue("isvid");
		if(ISV_KINGDEE.equals(apiIsvId)&&!ISV_KINGDEE.equals(isvId)) {
			throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("接口不属于当前开发商，请通过列表中的复制按钮，新增后再进行编辑。", "ApiPluginUtil_9", "bos-open-formplugin"));
		}
	}

	/**
	 * 在保存操作中是否忽略isvid校验
	 *
	 * @param propName
	 */
	public static Boolean isSaveIgnoreIsvId(String propName) {
		// True only for the names listed in the static block; a null name returns false.
		if (saveIgnoreStatusSet.contains(propName))
			return true;
		return false;
	}


	/**
	 * 校验编码和请求地址不能包含中文，编码不能包含空格
	 *
	 * @param evt
	 * @param plugin
	 * @return
	 */
	public static boolean validateNumberAndUrlFormat(BeforeDoOperationEventArgs evt, AbstractFormPlugin plugin) {
		// Checks run in this order: Chinese in the number, Chinese in the URL, a space in the
		// number. Only the first failure is shown. evt may be null, in which case only the
		// notification and the false result report the error. Example: number "API 01" passes both
		// Chinese checks and fails on the space.
		String number = (String) plugin.getView().getModel().getValue("number");
		String urlFormat = (String) plugin.getView().getModel().getValue("urlformat");
		if (isChinese(number)) {
			if (evt != null) {
				evt.setCancel(true);
			}
			plugin.getView().showErrorNotification(ResManager.loadKDString("API编码不能包含中文，请重新输入。", "OpenApiFormPlugin_53", "bos-open-formplugin"));
			return false;
		} else if (isChinese(urlFormat)) {
			if (evt != null) {
				evt.setCancel(true);
			}
			plugin.getView().showErrorNotification(ResManager.loadKDString("请求地址不能包含中文，请重新输入。", "OpenApiFormPlugin_54", "bos-open-formplugin"));
			return false;
		} else if (number != null && number.contains(" ")) {
			if (evt != null) {
				evt.setCancel(true);
			}
			plugin.getView().showErrorNotification(ResManager.loadKDString("编码不能包含空格，请重新输入。", "OpenApiFormPlugin_82", "bos-open-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 判断传入的字符串中是否包含中文字符
	 * @param str 要判断的字符串
	 * @return 如果包含中文字符则返回 true，否则返回 false
	 */
	private static boolean isChinese(String str) {
		// null counts as containing no Chinese, and one matching character is enough to return
		// true.
		if (str == null) {
			return false;
		}
		for (char c : str.toCharArray()) {
			if (isChinese(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断传入的字符是否为中文字符
	 * @param c 要判断的字符
	 * @return 如果是中文字符则返回 true，否则返回 false
	 */
	private static boolean isChinese(char c) {
		// The inclusive range lies in the CJK Unified Ideographs block; characters outside it,
		// such as full-width Chinese punctuation, do not match.
		return (c >= 0x4E00 && c <= 0x9FA5);
	}

	/**
	 * 获取领域模型的版本号
	 * @return
	 */
	public static String getCosmicVer() {
		// Asks the industry-version service for the cosmic_bos version of ISV kingdee, then trims
		// it to the three-part form that matchCosmicVer accepts.
		IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
		return removeLastVersion(csVersion.getVersion());
	}


	/**
	 * 输入版本号格式校验
	 * @param ver 版本号
	 */
	public static void matchCosmicVer(String ver, IFormView formView) {
		// Empty input is allowed, and any non-empty value that does not match COSMIC_MATCH throws;
		// formView is not used.
		if (StringUtil.isEmpty(ver)) {
			return ;
		}
		boolean match = ver.matches(COSMIC_MATCH);
		if (!match) {
			throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("适用版本号格式错误, 正确格式参考: 5.0.002。", "OpenApiFormPlugin_83", "bos-open-formplugin"));
		}
	}

	/**
	 * 移除领域模型版本号的最后一个版本号
	 * @param version 版本号
	 * @return
	 */
	private static String removeLastVersion(String version) {
		if (StringUtils.isNotEmpty(version)) {
			String[] split = version.split("\\.");
			if (split.length == 4) {
				version = String.join(".", Arrays.copyOf(split, split.length-1));
			}
		}
		return version;
	}

	/**
	 * 校验资源是否有循环引用
	 * @param event    表单提交事件
	 * @param dataModel
	 * @param view
	 */
	public static void checkCycleRef(BeforeDoOperationEventArgs event, IDataModel dataModel, IFormView view) {
		// Builds a directed graph rooted at the current API, with one edge to each referenced
		// script API; putEdge then follows each referenced API's own resource entries. Rows
		// without res_ref are skipped, and each reference is loaded in full as openapi_scriptapi.
		DynamicObjectCollection resources = dataModel.getEntryEntity("resourceentity");
		if (CollectionUtil.isEmpty(resources)) {
			return ;
		}
		// 获取当前Api的信息
		long id = DataUtil.l(dataModel.getValue("id"));
		String number = DataUtil.s(dataModel.getValue("number"));
		String name = DataUtil.s(dataModel.getValue("name"));
		// The current API is built from the model's id, number and name rather than loaded, so
		// unsaved edits to its resource list take part in the check.
		ApiResource from = new ApiResource(id, number, name);
		// 构建资源引用图
		DirectedGraph.GraphBuilder<ApiResource> graphBuilder = DirectedGraph.builder(true);
		for (DynamicObject resource : resources) {
			DynamicObject ref = resource.getDynamicObject("res_ref");
			if (ref == null) {
				continue;
			}
			DynamicObject res = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), EntityDts.openapi_scriptapi.name());
			ApiResource to = new ApiResource(res);
			graphBuilder.putEdge(from, to);
			putEdge(graphBuilder, to, res);
		}
		DirectedGraph<ApiResource> graph = graphBuilder.build();
		// 判断是否是有向无环的
		Map<List<ApiResource>, ApiResource> cycles = graph.getCycles();
		if (CollectionUtil.isEmpty(cycles)) {
			return ;
		}
		// 阻止

		event.setCancel(true);
		// 存在循环引用
		Optional<Map.Entry<List<ApiResource>, ApiResource>> optional = cycles.entrySet().stream().findFirst();
		if (optional.isPresent()) {
			String title = ResManager.loadKDString("资源存在循环引用", "ApiPluginUtil_0", ResSystemType.FORM_PLUGIN.getType());
			// 打印第一处出现的循环引用
			FormOpener.showErrorMessage(view, title,
				"【" + optional.get().getKey().stream().map(Triple::getB).collect(Collectors.joining(" -> ")) + "】 => " + optional.get().getValue()
			);
		}

	}

	/**
	 * 递归加入被引用资源的引用边
	 * @param graphBuilder
	 * @param from
	 * @param fromObj
	 */
	private static void putEdge(DirectedGraph.GraphBuilder<ApiResource> graphBuilder, ApiResource from, DynamicObject fromObj) {
		// Stops when the loaded object has no resourceentity property or that entry is empty.
		// Otherwise it adds one edge per referenced script API and recurses depth-first into it,
		// so the graph holds everything reachable from the root.
		if (!fromObj.containsProperty("resourceentity")) {
			return;
		}
		DynamicObjectCollection resources = fromObj.getDynamicObjectCollection("resourceentity");
		if (CollectionUtil.isEmpty(resources)) {
			return ;
		}
		for (DynamicObject resource : resources) {
			DynamicObject ref = resource.getDynamicObject("res_ref");
			if (ref == null) {
				continue;
			}
			DynamicObject res = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), EntityDts.openapi_scriptapi.name());
			ApiResource to = new ApiResource(res);
			graphBuilder.putEdge(from, to);
			putEdge(graphBuilder, to, res);
		}
	}


	/**
	 * 解析扩展插件
	 * @param appid
	 * @param operation
	 * @param pluginInfoStr
	 * @param args
	 * @param view
	 */
	public static void checkPlugin(String appid, String operation, String pluginInfoStr, BeforeDoOperationEventArgs args,IFormView view,IDataModel model) {
		// Only enabled plugins are checked; with none, hiddenplugin is cleared to "". Each class
		// is probed by CustomApiUtil.getApiPluginResult, which maps interface classes to whether
		// the class implements them. Any Throwable while probing cancels the operation and shows
		// its message.
		List<Plugin> plugins = PluginUtil.getPlugins(pluginInfoStr);
		// 过滤出已启用的插件
		List<Plugin> enablePlugins = plugins.stream().filter(Plugin::isEnabled).collect(Collectors.toList());
		if(CollectionUtil.isNotEmpty(enablePlugins)) {
			List<String> serializerClassList = new ArrayList<>();
			List<String> deserializerClassList = new ArrayList<>();
			ArrayList<PluginInfo> pluginInfoList = new ArrayList<>();
			for (Plugin plugin : enablePlugins) {
				String className = plugin.getClassName();
				Map<Class<?>, Boolean> pluginResult;
				try {
					pluginResult = CustomApiUtil.getApiPluginResult(appid, operation, className);
				}catch (Throwable e) {
					//获取插件失败
					log.info("获取插件失败:", e);
					view.showTipNotification(e.getMessage());
					args.setCancel(true);
					return;
				}
				Set<PluginType> plugintypeSet = new HashSet<>();
				if (pluginResult != null) {
					// With an operation, a plugin must implement that operation's own plugin class
					// (from ApiOperationType.getTypeByOp) or the serializer or deserializer
					// interface; without one, only the serializer or deserializer count. The first
					// failing plugin cancels the operation and ends the loop.
					if (StringUtil.isNotEmpty(operation)) {
						ApiOperationType curOpt = ApiOperationType.getTypeByOp(operation);
						//获得插件类
						Class<? extends ApiPlugin> pluginClass = curOpt.getPluginClass();
						// 强校验，如果未按规范实现，则不能使用该插件
						if (!pluginResult.get(pluginClass) && !pluginResult.get(ApiSerializerPlugin.class)
								&& !pluginResult.get(ApiDeserializerPlugin.class)) {
							view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中插件“%1$s”没有实现“%2$s”或“ApiSerializerPlugin”或“ApiDeserializerPlugin”接口。", "ApiPluginUtil_4", "bos-open-formplugin"), className, pluginClass.getSimpleName()));
							args.setCancel(true);
							return;
						}
						//实现了对应接口的插件
						if(pluginResult.get(pluginClass)){
							plugintypeSet.add(PluginType.ApiPlugin);
						}
					} else {
						// 强校验，如果未按规范实现，则不能使用该插件
						if (!pluginResult.get(ApiSerializerPlugin.class) && !pluginResult.get(ApiDeserializerPlugin.class)) {
							view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中插件“%1$s”没有实现“ApiSerializerPlugin”或“ApiDeserializerPlugin”接口。", "ApiPluginUtil_5", "bos-open-formplugin"), className));
							args.setCancel(true);
							return;
						}
					}
					// 可以同时实现接口序列化和反序列化接口
					if (pluginResult.get(ApiSerializerPlugin.class)) {
						serializerClassList.add(className);
						plugintypeSet.add(PluginType.ApiSerializerPlugin);
					}
					if (pluginResult.get(ApiDeserializerPlugin.class)) {
						deserializerClassList.add(className);
						plugintypeSet.add(PluginType.ApiDeserializerPlugin);
					}
				}
				pluginInfoList.add(new PluginInfo(className,plugintypeSet));
			}
			// At most one serializer and one deserializer are allowed across all plugins, and the
			// serializer check is reported first. Only when both pass is the PluginInfo list
			// written to hiddenplugin as JSON; beforeSaveSetExtEntry then copies that field into
			// the extension entry for the forms that list it.
			if (serializerClassList.size() > 1) {
				String tips = splicePluginName(serializerClassList);
				view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中存在多个插件实现了序列化“ApiSerializerPlugin”接口，如下：%1$s 。", "ApiPluginUtil_6", "bos-open-formplugin")
						, tips));
				args.setCancel(true);
				return;
			} else if (deserializerClassList.size() > 1) {
				String tips = splicePluginName(deserializerClassList);
				view.showTipNotification(String.format(ResManager.loadKDString("扩展插件中存在多个插件实现了反序列化“ApiDeserializerPlugin”接口，如下：%1$s 。", "ApiPluginUtil_7", "bos-open-formplugin")
						, tips));
				args.setCancel(true);
				return;
			}else{
				//没有报错则进行设置
				model.setValue("hiddenplugin",JsonUtil.toJsonString(pluginInfoList));
			}
		}else{
			model.setValue("hiddenplugin","");
		}

	}

	/**
	 * Wraps each class name in quote marks followed by a space, e.g. ["a.B","c.D"] gives “a.B“
	 * “c.D“ with a trailing space.
	 */
	private static String splicePluginName(List<String> list) {
		StringBuilder tips = new StringBuilder();
		for (String s : list) {
			tips.append("“" + s + "“").append(" ");
		}
		return tips.toString();
	}

	public static void visitButtonControl(IDataModel model,IFormView view){
		// Turning on third-party-app-only authorisation switches allowguest off; the reverse
		// direction is handled by allowguestControl.
		Boolean isOnlyThirdAppAuth=(Boolean) model.getValue("isonlythirdappauth");
		if(isOnlyThirdAppAuth){
			model.setValue("allowguest",Boolean.FALSE);
		}
	}
	/**
	 * 联合检查 允许匿名和第三方认证字段
	 * @param model
	 * @param view
	 */
	public static void allowguestControl(IDataModel model,IFormView view){
		// With both switches on, allowguest is turned back off and a tip asks to close the
		// third-party switch first. With only allowguest on, a warning about anonymous access is
		// shown and the value stays.
		boolean allowguest=(boolean) model.getValue("allowguest");
		Boolean isOnlyThirdAppAuth=(Boolean) model.getValue("isonlythirdappauth");
		if(isOnlyThirdAppAuth&&allowguest){
			view.showTipNotification(ResManager.loadKDString("请关闭第三方应用授权开关。", "OpenApiCustomApiFormPlugin_36", "bos-open-formplugin"));
			model.setValue("allowguest",Boolean.FALSE);
		}else if(allowguest){
			view.showTipNotification(ResManager.loadKDString("启用匿名后该API无需登录认证即可访问，您需自行承担该API因匿名访问导致的数据泄露风险，请谨慎操作！", "OpenApiCustomApiFormPlugin_31", "bos-open-formplugin"));
		}
	}

	public static DynamicObjectCollection buildQueryEntryData(String op,DynamicObjectCollection queryResp)
	{
		//根据op 构造查询接口的返回参数
		DynamicObjectCollection cloneQueryResp=(DynamicObjectCollection)queryResp.clone();
		queryResp.clear();
		// Top-level parameters come from wrapping the operation's result type in
		// OpenApiResult.success and converting it to a map; each map key becomes one row. op is
		// upper-cased before the lookup.
		Object data = ApiService.getTypeByOp(op.toUpperCase()).getResultType();
		Map<String,Object> resultMap=(Map<String, Object>)(JsonUtil.toJSON(OpenApiResult.builder().success(data)));

		for(Map.Entry<String,Object> entryMap:resultMap.entrySet())
		{
			DynamicObject row = new DynamicObject(queryResp.getDynamicObjectType());
			// "data" becomes row Id 1 at level 1, and each of its keys becomes a level-2 child
			// with a fixed Id: filter 9, totalCount 10, lastPage 11, pageNo 12, pageSize 13, rows
			// 14.
			if(entryMap.getKey().equals("data"))
			{
				row.set("Id",1L);
				row.set("pid",0L);
				row.set("respparamname",entryMap.getKey());
				row.set("respparamtype","Array");
				row.set("respdes", ResManager.loadKDString("结果数据", "OpenApiFormPlugin_63", "bos-open-formplugin"));
				row.set("resp_level","1");
				row.set("respexample","{}");
				row.set("respobjpropname",entryMap.getKey());
				queryResp.add(row);
				Map<String,Object> dataChild=(Map<String, Object>)entryMap.getValue();
				for(Map.Entry<String,Object> dataEntry:dataChild.entrySet())
				{

					DynamicObject child= new DynamicObject(queryResp.getDynamicObjectType());
					child.set("pid",row.get("Id"));
					child.set("respparamname",dataEntry.getKey());
					if(dataEntry.getKey().equals("filter"))
					{
						child.set("Id",9L);
						child.set("respparamtype","String");
						child.set("respdes", ResManager.loadKDString("过滤条件", "OpenApiFormPlugin_66", "bos-open-formplugin"));
						child.set("respexample", ResManager.loadKDString("\"操作执行的过滤条件，如：billno in ('CGSQ-220228-000258','CGSQ-220228-000259')\"", "ApiPluginUtil_10", "bos-open-formplugin"));
					}else if(dataEntry.getKey().equals("totalCount"))
					{
						child.set("Id",10L);
						child.set("respparamtype","String");
						child.set("respdes", ResManager.loadKDString("总数", "OpenApiFormPlugin_69", "bos-open-formplugin"));
						child.set("respexample","\"-1\"");
					}else if(dataEntry.getKey().equals("lastPage"))
					{
						child.set("Id",11L);
						child.set("respparamtype","Boolean");
						child.set("respdes", ResManager.loadKDString("是否最后一页", "ApiPluginUtil_14", "bos-open-formplugin"));
						child.set("respexample","\"true/false\"");
					}else if(dataEntry.getKey().equals("pageNo"))
					{
						child.set("Id",12L);
						child.set("respparamtype","Integer");
						child.set("respdes", ResManager.loadKDString("分页参数，查询页码", "ApiPluginUtil_15", "bos-open-formplugin"));
						child.set("respexample",new LocaleString("1"));
					}else if(dataEntry.getKey().equals("pageSize"))
					{
						child.set("Id",13L);
						child.set("respparamtype","Integer");
						child.set("respdes", ResManager.loadKDString("分页参数，分页数量", "ApiPluginUtil_16", "bos-open-formplugin"));
						child.set("respexample",new LocaleString("10"));
					}else if(dataEntry.getKey().equals("rows"))
					{
						child.set("Id",14L);
						child.set("respparamtype","Array");
						child.set("respdes", ResManager.loadKDString("结果数据列表", "ApiPluginUtil_17", "bos-open-formplugin"));
						child.set("respexample","[]");
						// Every old row is copied under "rows". A top-level row (pid "0") is
						// re-parented to 14, other rows keep their pid, levels rise by 2, and
						// property paths get the "data.rows." prefix. Example: an old level-1 row
						// "billno" becomes pid 14, level 3, path "data.rows.billno". These copies
						// are added before the "rows" row itself.
						for(DynamicObject oldRow:cloneQueryResp)
						{

							DynamicObject respChild = new DynamicObject(queryResp.getDynamicObjectType());
							respChild.set("pid",!"0".equals(oldRow.getString("pid"))?oldRow.get("pid"):child.get("Id"));

							respChild.set("Id",oldRow.get("Id"));
							respChild.set("respparamname",oldRow.getString("respparamname"));
							respChild.set("respparamtype",oldRow.getString("respparamtype"));
							respChild.set("respdes",oldRow.getString("respdes"));
							respChild.set("respexample",oldRow.getString("respexample"));
							respChild.set("respobjpropname","data.rows."+oldRow.getString("respobjpropname"));
							respChild.set("resp_level",Integer.parseInt(oldRow.getString("resp_level"))+2);
							queryResp.add(respChild);
						}
					}
					// Every child, known key or not, gets the path "data.<name>" and level 2; only
					// known keys also get an Id and a description.
					child.set("respobjpropname","data."+child.getString("respparamname"));
					child.set("resp_level","2");
					queryResp.add(child);
				}
				// continue keeps the "data" row, already added above, from being added again by
				// the common code below.
				continue;
			}
			row.set("respparamname",entryMap.getKey());

			// errorCode, message and status get Ids 2, 3 and 4 at level 1; an unknown key still
			// gets a row, but with only its name and path.
			if(entryMap.getKey().equals("errorCode"))
			{
				row.set("Id",2L);
				row.set("pid",0L);
				row.set("respparamtype","String");
				row.set("respdes", ResManager.loadKDString("错误码", "OpenApiFormPlugin_70", "bos-open-formplugin"));
				row.set("resp_level","1");
				row.set("respexample", ResManager.loadKDString("\"成功时为0，失败时会返回错误码如400\"", "ApiPluginUtil_11", "bos-open-formplugin"));
			}else if(entryMap.getKey().equals("message"))
			{
				row.set("Id",3L);
				row.set("pid",0L);
				row.set("respparamtype","String");
				row.set("respdes", ResManager.loadKDString("接口调用错误信息", "OpenApiFormPlugin_72", "bos-open-formplugin"));
				row.set("resp_level","1");
				row.set("respexample", ResManager.loadKDString("\"成功时为空，失败时会返回错误信息如“操作失败”\"", "ApiPluginUtil_12", "bos-open-formplugin"));
			}else if(entryMap.getKey().equals("status"))
			{
				row.set("Id",4L);
				row.set("pid",0L);
				row.set("respparamtype","Boolean");
				row.set("respdes", ResManager.loadKDString("接口访问是否成功", "OpenApiFormPlugin_74", "bos-open-formplugin"));
				row.set("resp_level","1");
				row.set("respexample","\"true/false\"");
			}
			row.set("respobjpropname",row.getString("respparamname"));
			queryResp.add(row);
		}
		return queryResp;
	}


	/**
	 * 摘要日志模板弹出页面
	 * @param entityKey
	 * @param model
	 * @param view
	 * @param callbackClassName
	 */
	public static void digestLogFormShow(String entityKey, IDataModel model, IFormView view,String callbackClassName) {
		//打开界面
		FormShowParameter formShowParameter = new FormShowParameter();
		// Opens the digest-log template editor modally. The close callback's action id is
		// entityKey, so the callback can tell which field to fill. It passes the field's current
		// text and the apiservicetype; both must be non-null because toString is called on them.
		formShowParameter.setFormId("digestlogtemplate");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(callbackClassName, entityKey));
		formShowParameter.setCustomParam("scriptText", model.getValue(entityKey).toString());
		// 脚本类型
		formShowParameter.setCustomParam("apiservicetype", model.getValue("apiservicetype").toString());
		view.showForm(formShowParameter);
	}


	/**
	 * 分组字段不能为空
	 * @param model
	 * @param view
	 * @param args
	 */
	public static void checkGroupIsNull(IDataModel model, IFormView view, BeforeDoOperationEventArgs args){
		// A null group cancels the operation and shows a tip.
		Object group = model.getValue("group");
		if(group == null){
			view.showTipNotification(ResManager.loadKDString("分组不能为空。", "ApiPluginUtil_13", "bos-open-formplugin"));
			args.setCancel(true);
			return;
		}
	}

	/**
	 * 设置完整url
	 * @param model
	 */
	public static void setFullUrlformat(IDataModel model){
		// The full URL is the domain context URL followed by "/kapi" and urlformat, e.g.
		// "/v2/x/save" gives the domain URL plus "/kapi/v2/x/save". A null urlformat leaves
		// fullurlformat unchanged.
		Object value = model.getValue("urlformat");
		if (value != null) {
			String urlformat = value.toString();
			String urlCosmic = UrlService.getDomainContextUrl();
			StringBuilder builder = new StringBuilder();
			builder.append(urlCosmic).append("/kapi").append(urlformat);
			model.setValue(FULLURLFORMAT, builder.toString());
		}
	}

	/**
	 * Acts only on the exact text "true". "/async" is spliced in after the first three characters
	 * of urlformat, e.g. "/v2/gl/save" becomes "/v2/async/gl/save". A non-empty url shorter than
	 * three characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public static void updateAsyncUrlFlag(String isasync, IDataModel model) {
		// 保存修改是否异步标志
		if ("true".equals(isasync)) {
			model.setValue("isasync", AsyncTypeEnum.ASYNC.getValue());
			//同时变更url
			String url = (String) model.getValue("urlformat");
			if(StringUtil.isNotEmpty(url)){
				String newUrl = url.substring(0, 3) + "/async" + url.substring(3);
				model.setValue("urlformat", newUrl);
			}
		}
	}
}

/*
 * Form plugin behind the custom API editor. On create it fills defaults from page parameters and
 * builds the request URL format from version, ISV, app and service segments. On load it rebuilds
 * the method-name dropdown for the saved class. Choosing a class lists its methods, either from an
 * annotated controller class through CustomApiUtil or from registered microservice metadata.
 * Choosing a method clears and refills the number, request method, WSDL message names and the
 * request, response, header and error-code entries. Save, publish, disable and WSDL export pass
 * through beforeDoOperation and afterDoOperation, and the page cache carries the "isNew" and
 * "isSaveIgnoreIsvId" flags.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.custom.info.CustomApiErrorCode;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.AsyncTypeEnum;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.PluginTypeEnum;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.MserviceUtil;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.openapi.form.util.PathvariablePluginUtil;
import kd.bos.openapi.form.util.WsdlExportUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * 自定义API-表单插件
 */
public class OpenApiCustomApiFormPlugin extends AbstractBasePlugIn implements CellClickListener, TreeNodeClickListener {

    /**
     * 金蝶ISV，判断使用
     */
    private static final String ISV_KINGDEE = "kingdee";

    /**
     * 请求参数bodytab
     */
    private static final String BODYTAB = "bodytab";

    /**
     * 请求地址格式，如：/v2/{appId}/{servicename}，当选择ISV后：/v2/ISV编码[当且仅当ISV不是金蝶]/appid/servicename
     */
    private static final String KEY_URLFORMAT = "urlformat";

    /**
     * 打开新版插件管理界面的button
     */
    private static final String KEY_PLUGIN = "plugin";

    /**
     * 自定义分类
     */
    private static final String KEY_CUSTOM_SORT = "customsort";

    /**
     * API编码（服务名称）
     */
    private static final String KEY_NUMBER = "number";

    /**
     * 只针对 接口服务类型=自定义API，可用此页面参数判断新增的API服务类型，可选值1=标准对象，2=自定义API
     */
    private static final String KEY_APISERVICETYPE = "apiservicetype";

    /**
     * 所属应用
     */
    private static final String KEY_APPID = "appid";

    /**
     * 头entry
     */
    private static final String KEY_HEADER_ENTRY = "headerentryentity";

    /**
     * Resource project passed to ResManager for the messages in getMethodNamesByClassName,
     * setApiInfo and setMserviceApiInfo; the other messages use BOS_OPEN_FORMPLUGIN.
     */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * Key of the flag whose change makes propertyChanged rerun ApiPluginUtil.visitButtonControl;
     * afterLoadData runs the same call once after loading.
     */
    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";

    /**
     * Key of the guest flag; a change to it runs ApiPluginUtil.allowguestControl.
     */
    private static final String KEY_ALLOWGUEST = "allowguest";

    /**
     * Request method field. It is locked on create and on load, and setApiInfo and syncApiInfo
     * unlock it only for a registered microservice class without the controller annotation; a
     * change reruns bodyOrQueryTabVisible.
     */
    private static final String HTTPMETHOD = "httpmethod";

    /**
     * Request parameter tree entry. Rows form a tree through PID: top-level rows hold 0 and child
     * rows hold their parent row's id.
     */
    public static final String BODYENTRYENTITY = "bodyentryentity";

    public static final String TABAP = "tabap";

    private static final String PARAM_TYPE = "$type";
    private static final String PARAM_DATA = "$data";
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";
    private static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PID = "pid";
    public static final String ID = "id";
    /**
     * Operation key; when it finishes, afterDoOperation previews the request entry as JSON, and
     * RESPPREVIEW does the same for the response entry.
     */
    public static final String BODYPREVIEW = "bodypreview";

    /**
     * Response parameter tree; its field names are the resp-prefixed twins below, which
     * buildCustomApiParam picks whenever the entry key is not BODYENTRYENTITY.
     */
    public static final String RESPENTRYENTITY = "respentryentity";
    public static final String RESPPREVIEW = "resppreview";
    public static final String FILTER_COLUMN = "filter_column";

    /**
     * From here on each request field name pairs with a response one (paramname and respparamname,
     * body_level and resp_level, and so on); both buildCustomApiParam overloads pick one of each
     * pair by entry key.
     */
    public static final String PARAMNAME = "paramname";

    public static final String BODY_LEVEL = "body_level";

    public static final String REQMULVALUE = "is_req_mul_value";

    public static final String RESPMULVALUE = "is_resp_mul_value";

    public static final String RESPPARAMNAME = "respparamname";

    public static final String RESP_LEVEL = "resp_level";
    /**
     * Header entry field. A change reruns ApiPluginUtil.dealHeaderWhenChanged with the new name,
     * and setApiInfo fills it from CustomApiHeader.getName.
     */
    private static final String HEADERNAME = "headername";
    public static final String IS_BODY_CUSTOM = "is_body_custom";
    public static final String PARAMTYPE = "paramtype";
    public static final String RESPPARAMTYPE = "respparamtype";
    public static final String EXAMPLE = "example";
    public static final String RESPEXAMPLE = "respexample";
    public static final String BODYPARAMDES = "bodyparamdes";
    public static final String RESPDES = "respdes";
    public static final String MUST = "must";
    public static final String RESPPARAMMUST = "respparammust";
    // 插件新版本标记
    private static final String PLUGIN_MATCH = "\\[.+\\]";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";
    /**
     * Method name combo key. Its items come from buildMethodNameCombo, and a change rebuilds the
     * whole API description through setApiInfo.
     */
    private static final String METHODNAME = "methodname";
    /**
     * Class name field. A change lists the class's methods through getMethodNamesByClassName,
     * which also loads the namespace.
     */
    private static final String CLASSNAME = "classname";

    /**
     * 请求地址格式的组成部分：版本、ISV编码、应用编码、服务名称
     */
    private static final String[] urlformatArr = {"/v2", "", "/{appId}", "/{servicename}"};

    private static final String NAMESPACEFORMAT = "(http|https)://([\\w.]+\\/?)S*";

    private static final String NAMESPACE = "namespace";

    /**
     * Toolbar item and operation key for reloading method info. beforeItemClick may cancel it,
     * itemClick asks for confirmation with SYNC_OK as the callback id, and confirmCallBack runs
     * syncApiInfo on Yes. The button is hidden when the definition type is not AUTOSCAN.
     */
    private static final String SYNC = "sync";

    private static final String SYNC_OK = "sync_ok";

    /**
     * Definition type combo. Its items come from buildApiDefTypeComboItem, new records default to
     * AUTOSCAN, and paramPreview demands class, method and app only for AUTOSCAN.
     */
    public static final String APIDEFTYPE = "apideftype";

    /**
     * Web service input message name. setWebServiceInfo sets it to the method name and OUTPUTPARAM
     * to the method name plus "Response", so getUser gives getUser and getUserResponse.
     */
    public static final String INPUTPARAM = "wsinputparam";

    public static final String OUTPUTPARAM = "wsoutputparam";

    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    /**
     * Operation key for WSDL export. beforeDoOperation checks namespace, input and output names
     * first, and afterDoOperation builds the WSDL URL and exports it.
     */
    private static final String GEN_WSDL = "genwsdl";
    /**
     * Request-row flag filled from CustomApiParam.isPathVariable; response rows never get it.
     */
    public static final String ISPATHVARIABLE = "ispathvariable";

    /**
     * 事件注册
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The click handler below acts on the plugin button and the two digest template controls;
        // the filter column is registered here as well.
        this.addClickListeners(KEY_PLUGIN, FILTER_COLUMN, "indigesttemplate", "outdigesttemplate");
    }

    public void initialize() {
        super.initialize();
    }

    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        String type = (String) showParameter.getCustomParam(KEY_APISERVICETYPE);

        // Only the page parameter value "2" changes the caption; any other value, or none, keeps
        // the form's own caption.
        if ("2".equals(type)) {
            showParameter.setCaption(ResManager.loadKDString("自定义API", "OpenApiCustomApiFormPlugin_37", BOS_OPEN_FORMPLUGIN));
        }
    }

    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Upgrade parameters are copied first, so an appid page parameter further down overwrites
        // the upgraded app.
        upgradeApi(formShowParameter, getModel());
        // 根据来源填写apiservicetype字段
        Object apiServiceType = formShowParameter.getCustomParam(KEY_APISERVICETYPE);
        // The authorize bar stays hidden on a new record.
        this.getView().setVisible(Boolean.FALSE, "bar_apiauthorize");
        // The record's isvid is the current ISV id; updateUrlFormat later prefers this stored
        // value over the current ISV.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        // Loads one item per ApiDefType and defaults the new record to AUTOSCAN, which keeps the
        // sync button visible further down.
        ComboEdit opCombo = this.getControl(APIDEFTYPE);
        opCombo.setComboItems(this.buildApiDefTypeComboItem());
        this.getModel().setValue(APIDEFTYPE, ApiDefType.AUTOSCAN.getCode());
        // 1为标准api，2为自定义api
        if (StringUtils.isNotBlank(apiServiceType)) {
            this.getModel().setValue(KEY_APISERVICETYPE, apiServiceType);
            String urlformat = "";
            // Works on a clone so the shared static segments stay "/v2", "", "/{appId}",
            // "/{servicename}" for later calls; joined unchanged they give
            // "/v2/{appId}/{servicename}".
            String[] urlArr = urlformatArr.clone();

            if ("2".equals(apiServiceType)) {

                String isasync = (String) formShowParameter.getCustomParam("isasync");

                // 页面参数要求异步时，设置为异步并在地址中添加async
                if (StringUtil.isNotEmpty(isasync) && "true".equals(isasync)) {
                    this.getModel().setValue("isasync", AsyncTypeEnum.ASYNC.getValue());
                    // Example: "/v2" becomes "/v2/async", giving "/v2/async/{appId}/{servicename}"
                    // for a Kingdee ISV.
                    urlArr[0] = urlArr[0] + "/async";
                }

                // 如果不是金蝶isv，添加isv编码
                if (!ISV_KINGDEE.equals(isvId)) {
                    // For an ISV id such as "abc" the second segment becomes "/abc", giving
                    // "/v2/abc/{appId}/{servicename}". The comparison here is case-sensitive,
                    // while updateUrlFormat ignores case.
                    urlArr[1] = "/" + isvId;
                }

                // The app and service placeholders remain until updateUrlFormat replaces them with
                // real values.
                urlformat = String.join("", urlArr);
                this.getModel().setValue(KEY_URLFORMAT, urlformat);
                // 按照appid预填写
                final Map<String, Object> creMap = formShowParameter.getCustomParams();
                Object paramAppid = creMap.get("appid");
                // The app prefill runs only when the custom params hold an appid. updateUrlFormat
                // then swaps the {appId} placeholder for the app's number, and a cusid param, when
                // given, fills the custom category.
                if (StringUtils.isNotBlank(creMap) && paramAppid != null) {
                    this.getModel().setValue("appid", paramAppid);
                    // 联动修改urlformat
                    this.updateUrlFormat();
                    Object paramCusid = creMap.get("cusid");
                    if (paramCusid != null) {
                        this.getModel().setValue("customsort", paramCusid);
                    }
                }
                // A groupId param selects an open_customgroup record by number; "customgroup-sys"
                // and empty ids leave the group untouched.
                if (creMap.size() > 0 && creMap.get("groupId") != null) {
                    String groupId = creMap.get("groupId").toString();
                    if (!"customgroup-sys".equals(groupId) && StringUtil.isNotEmpty(groupId)) {
                        DynamicObject group = BusinessDataServiceHelper.loadSingle("open_customgroup", new QFilter[]{new QFilter(NUMBER, "=", groupId)});
                        this.getModel().setValue("group", group);
                    }
                }
            }
        }
        // 接口编码、请求方式禁止编辑
        this.getView().setEnable(Boolean.FALSE, KEY_NUMBER, HTTPMETHOD);
        // The form opens on the request parameter tab.
        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(BODYTAB);

        // Sync reload is hidden for every definition type except AUTOSCAN, compared ignoring case;
        // afterLoadData repeats the check for saved records.
        if (null != this.getModel().getValue(APIDEFTYPE)) {
            if (!ApiDefType.AUTOSCAN.getCode().equalsIgnoreCase(this.getModel().getValue(APIDEFTYPE).toString())) {
                this.getView().setVisible(Boolean.FALSE, SYNC);
            }
        }

        // Seeds the header entry through ApiPluginUtil; setApiInfo later adds class-defined header
        // rows after these.
        ApiPluginUtil.buildHeader(this.getModel());
        ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        // 设置集成平台版本号
        this.getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());
        // 设置匿名模式控制
        ApiPluginUtil.isVisiableAnonymous(this.getView());
        // 标识新建状态
        this.getView().getPageCache().put("isNew", "true");
        // 隐藏插件预览区域
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");
    }

    @Override
    public void afterLoadData(final EventObject e) {
        // Restores the editor state of a saved record: rebuild the method dropdown for the stored
        // class, then lock the identity fields and set visibility.
        super.afterLoadData(e);
        final String className = (String) this.getModel().getValue(CLASSNAME);
        final String methodName = (String) this.getModel().getValue(METHODNAME);
        // With no app stored, bizApp.getString throws inside the try, and the generic catch
        // reports it as a method-list failure.
        final DynamicObject bizApp = (DynamicObject) this.getModel().getValue("appid");
        try {
            final String appId = bizApp.getString(NUMBER);
            Boolean hasApiControllerAnnotation = CustomApiUtil.isHasApiControllerAnnotation(appId, className);
            Set<String> methodNames;
            // Method names come from microservice metadata only when the class lacks the
            // controller annotation and is a registered microservice; otherwise CustomApiUtil
            // reads them from the class within the app.
            if (!hasApiControllerAnnotation && MserviceUtil.isHadRegistMservice(className)) {
                methodNames = MserviceUtil.getMethodNamesByClassName(className);
            } else {
                methodNames = CustomApiUtil.getMethodNames(appId, className);
            }
            this.buildMethodNameCombo(methodNames);
            // A stored method name that the class no longer offers is cleared rather than kept.
            if (!methodNames.contains(methodName)) {
                this.clearValue(METHODNAME);
            }
        } catch (OpenApiException openApiException) {
            // 方法名称置空
            this.clearValue(METHODNAME);
            // An OpenApiException shows as a tip after the method is cleared; any other exception
            // is wrapped in a localized failure message and shown by FormOpener.
            this.getView().showTipNotification(openApiException.getMessage());
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), new OpenApiException(ex, ApiErrorCode.ERROR, String.format(ResManager.loadKDString("查询方法列表失败：%s", "OpenApiCustomApiFormPlugin_1", BOS_OPEN_FORMPLUGIN), DataUtil.getMessage(ex))));
        }
        // After load, number, app, class, method and request method are all read-only, whereas a
        // new record locks only number and request method.
        this.getView().setEnable(Boolean.FALSE, KEY_NUMBER, KEY_APPID, CLASSNAME, METHODNAME, HTTPMETHOD);
        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(BODYTAB);
        if (null != this.getModel().getValue(APIDEFTYPE)) {
            if (!ApiDefType.AUTOSCAN.getCode().equalsIgnoreCase(this.getModel().getValue(APIDEFTYPE).toString())) {
                this.getView().setVisible(Boolean.FALSE, SYNC);
            }
        }
        ApiPluginUtil.preSetHeader(this.getModel());
        ApiPluginUtil.visitButtonControl(this.getModel(), this.getView());
        // 处理请求参数或者参数的显隐
        ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        this.getView().setVisible(Boolean.FALSE, "forbidden");
        // 设置匿名模式控制
        ApiPluginUtil.isVisiableAnonymous(this.getView());
        ApiPluginUtil.beforeLoadGetExtEntry(this.getModel(), "openapi_customapi");
        // 隐藏插件预览区域
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");
    }

    /**
     * API升级接收数据处理器
     */
    public static void upgradeApi(FormShowParameter formShowParameter, IDataModel model) {
        // Acts only when isUpgrade is "true" in any letter case. It then copies name, appid,
        // httpmethod and discription from the page parameters into the given model; otherwise the
        // model is left alone.
        String isUpgrade = (String) formShowParameter.getCustomParam("isUpgrade");
        if ("true".equalsIgnoreCase(isUpgrade)) {
            model.setValue("name", formShowParameter.getCustomParam("name"));
            model.setValue("appid", formShowParameter.getCustomParam("appid"));
            model.setValue(HTTPMETHOD, formShowParameter.getCustomParam(HTTPMETHOD));
            model.setValue("discription", formShowParameter.getCustomParam("discription"));
        }
    }

    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String type = (String) showParameter.getCustomParam(KEY_APISERVICETYPE);
        // The page parameter wins; without it the stored apiservicetype decides, so a reopened
        // custom API keeps the mandatory category.
        if (StringUtils.isEmpty(type)) {
            type = this.getModel().getValue(KEY_APISERVICETYPE).toString();
        }
        if ("2".equals(type)) {
            // 如果是自定义则分类必填
            BasedataEdit sort = this.getControl(KEY_CUSTOM_SORT);
            sort.setMustInput(true);
        }
        // The JVM system property env.type equal to "prod" hides the test button.
        if ("prod".equals(System.getProperty("env.type"))) {
            // 生产环境隐藏测试API
            this.getView().setVisible(Boolean.FALSE, "testapi");
        }
        // 数据类型初始化
        this.initParamType(RESPPARAMTYPE, null);
        ApiPluginUtil.setFullUrlformat(getModel());
    }

    /**
     * Checks run before operations. Any exception thrown in them cancels the operation: a
     * KDException shows only its message, and others go through FormOpener.showErrorMessage.
     */
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            if (args.getSource() instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) args.getSource();
                String operateKey = operate.getOperateKey();
                if ("save".equals(operateKey)) {
                    // The Kingdee ISV check is skipped only when the cache flag is "true".
                    // propertyChanged sets it that way while every changed property is one
                    // ApiPluginUtil.isSaveIgnoreIsvId accepts; with no change at all the flag is
                    // absent and the check runs.
                    if (!"true".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                        ApiPluginUtil.checkIsKingdee(this.getModel());
                    }
                    this.saveApiOperation(args);

                    // A missing version becomes "" before matchCosmicVer checks it.
                    String ver = this.getModel().getValue("cosmicver") == null ? "" : this.getModel().getValue("cosmicver").toString();
                    // check集成平台版本如果不满足对应规则无法保存
                    ApiPluginUtil.matchCosmicVer(ver, this.getView());
                    // 处理插件
                    String pluginInfoStr = (String) this.getModel().getValue("plugin");
                    // getAppId throws an OpenApiException when no app is chosen, and the catch
                    // blocks then cancel the save.
                    final String appId = getAppId();

                    ApiPluginUtil.checkPlugin(appId, "", pluginInfoStr, args, this.getView(), this.getModel());
                    // 处理路径参数的请求地址
                    PathvariablePluginUtil.handlePvUrlformat(this.getModel(), this.getView(), "openapi_customapi");

                    ApiPluginUtil.beforeSaveSetExtEntry(this.getModel(), "openapi_customapi");
                } else if ("close".equals(operateKey)) {
                    // Clearing the dirty flag lets the close go through without an unsaved-changes
                    // prompt.
                    this.getModel().setDataChanged(false);
                } else if (!SYNC.equals(operateKey)) {
                    if (GEN_WSDL.equals(operateKey)) {
                        WsdlExportUtil.checkWebserviceInfo((String) this.getModel().getValue(NAMESPACE), (String) this.getModel().getValue(INPUTPARAM), (String) this.getModel().getValue(OUTPUTPARAM));
                    }
                }
            }
        } catch (KDException e) {
            args.setCancel(true);
            // 直接将异常信息显示在页面(不用堆栈形式)
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Save, forbidden, publish, disable and enable act only on success, while the two previews and
     * WSDL export run regardless of the result.
     */
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        try {
            if (BODYPREVIEW.equals(opKey)) {
                this.paramPreview(BODYENTRYENTITY);
            } else if (RESPPREVIEW.equals(opKey)) {
                this.paramPreview(RESPENTRYENTITY);
            } else if ("close".equals(opKey)) {
                // A primary key of "0" marks a record that was never saved, so the parent is told
                // not to refresh.
                if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                    this.getView().returnDataToParent("norefresh");
                }
            } else if ("save".equals(opKey) && args.getOperationResult().isSuccess()) {
                String url = (String) this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
                this.getView().setEnable(Boolean.FALSE, KEY_NUMBER);
                // 修改状态为保存过
                this.getView().getPageCache().put("isNew", "false");
                // 计算完整地址并保存
                ApiPluginUtil.setFullUrlformat(getModel());
            } else if ("forbidden".equals(opKey) && args.getOperationResult().isSuccess()) {
                // forbidden chains into the disable operation and publish into enable; each also
                // drops the ACL entry for the current URL format.
                this.getView().invokeOperation("disable");
                String url = (String) this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            } else if ("publish".equals(opKey) && args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation(ENABLE);
                String url = (String) this.getModel().getValue(KEY_URLFORMAT);
                ApilAclManager.removeApiAclModel(url);
            } else if (("disable".equals(opKey) || ENABLE.equals(opKey)) && args.getOperationResult().isSuccess()) {
                // The success message of disable and enable is suppressed, including when
                // forbidden or publish invoke them.
                args.getOperationResult().setShowMessage(false);
            } else if (GEN_WSDL.equals(opKey)) {
                String urlformat = (String) this.getModel().getValue(KEY_URLFORMAT);
                urlformat = PathvariablePluginUtil.replaceUrlPathVariableToExample(this.getModel(), urlformat);
                String url = RequestContext.get().getClientFullContextPath() + "kapi" + urlformat + "?wsdl";
                WsdlExportUtil.exportWsdl(this.getView(), url, RequestContext.get().getGlobalSessionId(), (String) this.getModel().getValue(NUMBER));
            }
        } catch (KDException e) {
            // 直接将异常信息显示在页面(不用堆栈形式)
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Opens openapi_struct_preview with the given entry serialized as formatted JSON, plus the URL
     * format, service type, preview type and web service names.
     */
    private void paramPreview(String entryKey) {
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        String httpMethod = (String) this.getModel().getValue(HTTPMETHOD);
        String inputParam = (String) this.getModel().getValue(INPUTPARAM);
        String outputParam = (String) this.getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) this.getModel().getValue(NAMESPACE);
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        String apiDefType = this.getModel().getValue(APIDEFTYPE).toString();

        // For AUTOSCAN definitions the app, class and method must all be set; other definition
        // types skip this check and preview directly.
        if (ApiDefType.AUTOSCAN.getCode().equalsIgnoreCase(apiDefType) && (StringUtil.isEmpty(className) || StringUtil.isEmpty(methodName) || bizApp == null)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查所属应用，类名，方法名是否为空。", "OpenApiCustomApiFormPlugin_10", BOS_OPEN_FORMPLUGIN));
        } else {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);

            // 使用多语map
            Object resultObj = OpenApiDataToJsonFormatUtils.transferToMap(dynamicObjects, entryKey);

            String jsonStr = JsonUtil.format(resultObj);
            Map<String, Object> param = new HashMap(1);
            param.put("preData", jsonStr);
            // isGetMethod is true only when the request method code is "0" and the request entry
            // is being previewed; response previews always pass false.
            param.put("isGetMethod", "0".equals(httpMethod) && entryKey.equalsIgnoreCase(BODYENTRYENTITY));
            param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
            param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
            param.put("previewType", entryKey);
            param.put(INPUTPARAM, inputParam);
            param.put(OUTPUTPARAM, outputParam);
            param.put(NAMESPACE, nameSpace);
            FormOpener.showForm(this, "openapi_struct_preview", ResManager.loadKDString("数据预览", "OpenApiCustomApiFormPlugin_11", BOS_OPEN_FORMPLUGIN), param, null);
        }
    }

    // 测试API
    private void openTestApiForm() {

        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        String httpMethod = (String) this.getModel().getValue(HTTPMETHOD);
        this.getModel().getValue(APIDEFTYPE).toString();
        String inputParam = (String) this.getModel().getValue(INPUTPARAM);
        String outputParam = (String) this.getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) this.getModel().getValue(NAMESPACE);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(BODYENTRYENTITY);
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);

        // Unlike paramPreview, app, class and method are required for every definition type; the
        // request entry is always sent, and isGetMethod depends only on the request method code.
        if (StringUtil.isEmpty(className) || StringUtil.isEmpty(methodName) || bizApp == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查所属应用，类名，方法名是否为空。", "OpenApiCustomApiFormPlugin_10", BOS_OPEN_FORMPLUGIN));
            return;
        }
        Object resultObj = OpenApiDataToJsonFormatUtils.transferToMap(dynamicObjects, BODYENTRYENTITY);

        Map<String, Object> param = new HashMap(1);
        param.put("preData", JsonUtil.format(resultObj));
        param.put("isGetMethod", "0".equals(httpMethod));
        param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        // 远程调用参数
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put(NAMESPACE, nameSpace);

        FormOpener.showApiTestForm(this, ResManager.loadKDString("API测试", "OpenApiCustomApiFormPlugin_12", BOS_OPEN_FORMPLUGIN), param, null);
    }

    /**
     * Returns obj unchanged when it is not null; otherwise returns the JSON text of DataType's
     * default value for dataType, with dates written in fastjson's date format.
     */
    private Object setDefaultValue(final String dataType, final Object obj) {
        if (obj != null) {
            return obj;
        }
        return JSON.toJSONString(DataType.getDefaultValue(dataType), SerializerFeature.WriteDateUseDateFormat);

    }

    /**
     * Adds each top-level CustomApiParam with parent id 0; buildCustomApiParam recurses into the
     * children.
     */
    private void addTreeEntryProps(final String entryKey, final List<CustomApiParam> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            CustomApiParam data = dataList.get(i);
            this.buildCustomApiParam(entryKey, 0, data);
        }
    }

    /**
     * Appends one row for param and then its children depth-first, so each child row follows its
     * parent; a null param adds nothing.
     */
    private void buildCustomApiParam(String entryKey, Object pid, CustomApiParam param) {
        if (param == null) {
            return;
        }
        DynamicObjectType objectType = this.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        // Request rows use the body field names; any other entry key gets the response names.
        String paramName = BODYENTRYENTITY.equals(entryKey) ? PARAMNAME : RESPPARAMNAME;
        String paramType = BODYENTRYENTITY.equals(entryKey) ? PARAMTYPE : RESPPARAMTYPE;
        String isMust = BODYENTRYENTITY.equals(entryKey) ? MUST : RESPPARAMMUST;
        String example = BODYENTRYENTITY.equals(entryKey) ? EXAMPLE : RESPEXAMPLE;
        String desc = BODYENTRYENTITY.equals(entryKey) ? BODYPARAMDES : RESPDES;
        String levelName = BODYENTRYENTITY.equals(entryKey) ? BODY_LEVEL : RESP_LEVEL;
        String isMulValue = BODYENTRYENTITY.equals(entryKey) ? REQMULVALUE : RESPMULVALUE;
        DynamicObject entry = new DynamicObject(objectType);
        entry.set(paramName, param.getParamName());
        entry.set(paramType, param.getParamType());
        // Required is stored as the text "1" or "0".
        entry.set(isMust, param.isRequired() ? "1" : "0");
        // A null or empty example is stored as "-"; anything else is JSON-encoded by Jackson, so
        // the string abc is stored with its quotes as "abc" and the number 5 as 5.
        entry.set(example, (param.getExample() == null) || (param.getExample().equals("")) ? "-" : JacksonUtil.writeValueAsString(param.getExample()));
        entry.set(desc, param.getDesc());
        entry.set(levelName, param.getLevel());
        entry.set(PID, pid);
        this.getModel().createNewEntryRow(entryKey, entry);
        // The new row is the last one, so index - 1 is its zero-based row; handleMulLang is given
        // the count itself, the same convention buildRespStruct follows with 1, 2 and 3.
        int index = this.getModel().getEntryRowCount(entryKey);
        this.getModel().setValue(isMulValue, Boolean.valueOf(param.isMulValue()), index - 1);
        ApiPluginUtil.handleMulLang(this.getModel(), desc, param.getDescML(), index);
        ApiPluginUtil.handleMulLang(this.getModel(), example, param.getExampleML(), index);
        if (BODYENTRYENTITY.equals(entryKey)) {
            this.getModel().setValue(ISPATHVARIABLE, Boolean.valueOf(param.isPathVariable()), index - 1);
        }
        if (param.getChildList() != null && param.getChildList().size() > 0) {
            // Children take this row's id as their PID, which links them to this parent in the
            // tree.
            param.getChildList().forEach(it -> this.buildCustomApiParam(entryKey, entry.get(ID), it));
        }
    }

    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("testapi")) {
            this.openTestApiForm();
        } else if (evt.getItemKey().equals(SYNC)) {

            // The reload happens only after Yes in this dialog; confirmCallBack then calls
            // syncApiInfo.
            this.getView().showConfirm(ResManager.loadKDString("重新加载方法信息会清空当前API的信息并获取最新的方法信息，是否继续？", "OpenApiCustomApiFormPlugin_13", BOS_OPEN_FORMPLUGIN), MessageBoxOptions.YesNo, new ConfirmCallBackListener(SYNC_OK));
        } else if (evt.getItemKey().equals("callbackurl")) {
            ApiPluginUtil.callbackUrl(this);
        }
    }

    /**
     * Reloads the API description for the current class and method. App, class and method are
     * checked in that order, and the first missing one stops the reload with a tip.
     */
    private void syncApiInfo() {
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择所属应用。", "OpenApiCustomApiFormPlugin_14", BOS_OPEN_FORMPLUGIN));
            return;
        }
        if (StringUtil.isEmpty(className)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写类名。", "OpenApiCustomApiFormPlugin_15", BOS_OPEN_FORMPLUGIN));
            return;
        }
        if (StringUtil.isEmpty(methodName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方法名。", "OpenApiCustomApiFormPlugin_16", BOS_OPEN_FORMPLUGIN));
            return;
        }
        try {
            // Clears number, request method, web service names and both parameter trees before
            // refilling; the method name itself stays.
            this.clearApiInfo();
            Boolean hasApiControllerAnnotation = CustomApiUtil.isHasApiControllerAnnotation(bizApp.getString(NUMBER), className);
            if (!hasApiControllerAnnotation && (MserviceUtil.isHadRegistMservice(className))) {
                // 如果是服务则请求方式自定义
                this.getView().setEnable(Boolean.TRUE, HTTPMETHOD);
            }
            // Headers and error codes are emptied and default headers rebuilt, so setApiInfo can
            // add the class-defined ones onto a fresh list.
            this.getModel().deleteEntryData(KEY_HEADER_ENTRY);
            this.getModel().deleteEntryData("errorcodeentity");
            ApiPluginUtil.buildHeader(this.getModel());

            this.setApiInfo(className, methodName);
            this.getView().showSuccessNotification(ResManager.loadKDString("重载成功。", "OpenApiCustomApiFormPlugin_17", BOS_OPEN_FORMPLUGIN));
        } catch (Exception ex) {
            // Any failure during reload surfaces only as its message.
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void click(final EventObject evt) {
        Control control = (Control) evt.getSource();
        if (KEY_PLUGIN.equals(control.getKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // Opens the plugin manager modally; closedCallBack receives its result under the
            // "pluginRegister" action id and stores the list as JSON.
            formShowParameter.setFormId("ide_plugins");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
            String plugins = (String) this.getModel().getValue(KEY_PLUGIN);
            // 设置业务应用id
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APPID);
            if (StringUtils.isNotBlank(app)) {
                // The app's id, not its number, is passed as bizappid, and the script filter type
                // is set only when that id is present.
                String bizAppId = app.getString(ID);
                if (StringUtils.isNotBlank(bizAppId)) {
                    formShowParameter.setCustomParam("bizappid", bizAppId);
                    // 设置脚本过滤类型
                    formShowParameter.setCustomParam("scriptfiltertype", "webapi");
                }
            }
            // 如果是新版插件并且插件非空，设置插件参数
            if (this.isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)) {
                // The stored plugin JSON is handed over as a list only in the bracketed format; a
                // blank value passes nothing.
                formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
            }
            this.getView().showForm(formShowParameter);
        } else if ("indigesttemplate".equals(control.getKey()) || "outdigesttemplate".equals(control.getKey())) {
            ApiPluginUtil.digestLogFormShow(control.getKey(), this.getModel(), this.getView(), this.getPluginName());
        }
    }

    /**
     * 是否是新版插件
     */
    private boolean isUseNewVersionPlugin() {
        // Blank counts as the new format. Otherwise String.matches needs the whole value to start
        // with "[" and end with "]", so "[{...}]" is new and a plain class name is not.
        String pluginInfoStr = (String) this.getModel().getValue(KEY_PLUGIN);
        return StringUtils.isBlank(pluginInfoStr) || pluginInfoStr.matches(PLUGIN_MATCH);
    }

    public void beforePropertyChanged(final PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Class and method are read after the change, so on a method change methodName already
        // holds the new value.
        final String className = (String) this.getModel().getValue(CLASSNAME);
        final String methodName = (String) this.getModel().getValue(METHODNAME);
        // 检查是否需要走保存时的isvid校验逻辑
        if (ApiPluginUtil.isSaveIgnoreIsvId(propName)) {
            // Keeps the flag read by beforeDoOperation: "true" while every change has been to a
            // property isSaveIgnoreIsvId accepts. Once any other property changes it becomes
            // "false" and stays so, because this branch never overwrites "false".
            if (!"false".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                this.getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }
        } else {
            this.getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }
        // Changing the app rewrites the URL format and reloads API info for the current class and
        // method; setApiInfo returns quietly if either is still null.
        if ("appid".equals(propName)) {
            // 联动修改urlformat
            this.updateUrlFormat();
            try {
                this.setApiInfo(className, methodName);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if (NUMBER.equals(propName)) {
            // 编码校验通过后联动修改urlformat
            if (ApiPluginUtil.validateNumberAndUrlFormat(null, this)) {
                // The number is validated without an operation event, and the URL format follows
                // only when validation passes.
                this.updateUrlFormat();
            }
        } else if (HTTPMETHOD.equals(propName)) {
            ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        } else if (CLASSNAME.equalsIgnoreCase(propName)) {
            // 类名发生改变，加载类包含的方法
            String classname = (String) this.getModel().getValue(CLASSNAME);
            this.getMethodNamesByClassName(classname);
        } else if (METHODNAME.equalsIgnoreCase(propName)) {
            // 更新方法信息
            this.clearApiInfo();
            // Same rebuild as syncApiInfo: clear API fields and trees, empty the header and
            // error-code entries, seed default headers, then add the method's own data.
            try {
                this.getModel().deleteEntryData(KEY_HEADER_ENTRY);
                this.getModel().deleteEntryData("errorcodeentity");
                ApiPluginUtil.buildHeader(this.getModel());
                this.setApiInfo(className, methodName);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if (HEADERNAME.equals(propName)) {
            // Only the first change in the set is read, taken as a string through DataUtil.s.
            String headerName = DataUtil.s(e.getChangeSet()[0].getNewValue());
            ApiPluginUtil.dealHeaderWhenChanged(this.getModel(), this.getView(), headerName);
        } else if ("cosmicver".equals(propName)) {
            try {
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()), this.getView());
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if (KEY_IS_ONLY_THIRDAPP_AUTH.equalsIgnoreCase(propName)) {
            ApiPluginUtil.visitButtonControl(this.getModel(), this.getView());
        } else if (KEY_ALLOWGUEST.equals(propName)) {
            ApiPluginUtil.allowguestControl(this.getModel(), this.getView());
        } else if ("headerdefaultvalue".equals(propName)) {
            ApiPluginUtil.validatorHeaders(this.getModel(), this.getView());
        }
    }

    /**
     * Stores the namespace CustomApiUtil reports for the class. An OpenApiException, including
     * getAppId's for a missing app, empties the method dropdown, clears the API fields and method
     * name and shows a tip; other exceptions are wrapped and shown as errors.
     */
    private void setNameSpace(String className) {
        try {
            final String namespace = CustomApiUtil.getNameSpace(getAppId(), className);
            this.getModel().setValue(NAMESPACE, namespace);
        } catch (OpenApiException openApiException) {
            ComboEdit combo = this.getView().getControl(METHODNAME);
            combo.setComboItems(Collections.EMPTY_LIST);
            //报错时，清除生成的wsdl地址
            this.clearApiInfo();
            // 方法名称置空
            this.clearValue(METHODNAME);
            this.getView().showTipNotification(openApiException.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), new OpenApiException(e, ApiErrorCode.ERROR, String.format(ResManager.loadKDString("查询命名空间失败：%s", "OpenApiCustomApiFormPlugin_19", BOS_OPEN_FORMPLUGIN), DataUtil.getMessage(e))));
        }
    }

    /**
     * Returns the chosen app's number; with no app it throws an OpenApiException with
     * Data_Invalid.
     */
    private String getAppId() {
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择所属应用。", "OpenApiCustomApiFormPlugin_14", BOS_OPEN_FORMPLUGIN));
        }
        return bizApp.getString(NUMBER);
    }

    /**
     * 初始化数据类型下拉值
     */
    private void initParamType(final String controlName, EnumSet<DataType> excludes) {
        // Fills the combo with DataType.getServiceDataType minus excludes, where null keeps every
        // type; each item's value and caption are the same type string.
        ComboEdit combo = this.getView().getControl(controlName);
        final EnumSet<DataType> dataTypes = DataType.getServiceDataType();
        List<ComboItem> items = new ArrayList<>(dataTypes.size());
        for (DataType dataType : dataTypes) {
            if (excludes != null && excludes.contains(dataType)) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(dataType.type());
            item.setCaption(new LocaleString(dataType.type()));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            ApiPluginUtil.confirmBeforeSave(this.getView(), evt);
        } else if ("testapi".equals(key)) {
            // A primary key of 0 or less means the API was never saved.
            Long pk = (Long) this.getModel().getDataEntity().getPkValue();
            if (pk <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存API。", "OpenApiCustomApiFormPlugin_20", BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
            }
            // The saved and disabled checks run one after the other, so both tips can appear;
            // ApiPluginUtil.createTest3rdApp then receives the same event.
            String enable = this.getModel().getDataEntity().getString(STATUS);
            if (ApiStatus.DISABLE.getCode().equals(enable)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用状态无法测试。", "OpenApiCustomApiFormPlugin_21", BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
            }
            ApiPluginUtil.createTest3rdApp(evt, this);
        } else if (SYNC.equals(key)) {
            try {
                String className = (String) this.getModel().getValue(CLASSNAME);
                // A sync without a class is cancelled before any app or annotation lookup.
                if (StringUtil.isEmpty(className)) {
                    this.getView().showTipNotification(ResManager.loadKDString("类不能为空。", "OpenApiCustomApiFormPlugin_38", BOS_OPEN_FORMPLUGIN));
                    evt.setCancel(true);
                    return;
                }
                // The number check applies only to classes with the controller annotation. With no
                // app set, getString throws and the catch cancels the click with the exception's
                // message.
                DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
                if (CustomApiUtil.isHasApiControllerAnnotation(bizApp.getString(NUMBER), className)) {
                    this.checkNumberIsChange(evt);
                }
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
                evt.setCancel(true);
            }
        }
    }

    /**
     * Cancels the reload when the class now reports a different API number than the stored one,
     * compared ignoring case, so "queryOrder" and "queryorder" count as equal. When no
     * CustomApiInfo is found the reload is allowed.
     */
    private void checkNumberIsChange(BeforeItemClickEvent evt) {
        String oldNumber = (String) this.getModel().getValue("number");
        String className = (String) this.getModel().getValue(CLASSNAME);
        String methodName = (String) this.getModel().getValue(METHODNAME);
        final CustomApiInfo customApiInfo = this.getCustomApiInfo(className, methodName);
        if (customApiInfo == null) {
            return;
        }
        final String newNumber = customApiInfo.getNumber();
        if (!newNumber.equalsIgnoreCase(oldNumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("插件中的API编码、请求地址已变更，不允许重载方法信息。", "OpenApiCustomApiFormPlugin_32", BOS_OPEN_FORMPLUGIN));
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String eventId = event.getCallBackId();
        // Only a Yes answer acts in any of the three dialogs; every other answer leaves the form
        // as it is.
        if (SYNC_OK.equalsIgnoreCase(eventId) && event.getResult() == MessageBoxResult.Yes) {
            syncApiInfo();
        } else if (event.getCallBackId().equals("apitest")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 创建默认测试应用
                final OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                this.openTestApiForm();
            }
        } else if (event.getCallBackId().equals("update_api") && event.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("save", OperateOption.create());
        }
    }

    /**
     * 更新urlFormat
     */
    private void updateUrlFormat() {
        // Rebuilds the URL format from a clone of the static segments: optional "/async" after the
        // version, an ISV segment, the app number and the service number. Example: async on,
        // stored isvid "abc", app "demo", number "getUser" give "/v2/async/abc/demo/getUser".
        String isvId = ISVServiceHelper.getISVInfo().getId();
        String[] urlFormatClone = urlformatArr.clone();
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("appid");
        String appId = null;
        if (bizApp != null) {
            appId = bizApp.getString(NUMBER);
        }

        String isasync = (String) this.getModel().getValue("isasync");
        if (AsyncTypeEnum.ASYNC.getValue().equals(isasync)) {
            urlFormatClone[0] = urlFormatClone[0] + "/async";
        }

        String serviceName = (String) this.getModel().getValue(NUMBER);
        // The two branches below reduce to: the current ISV when the record's isvid is empty,
        // otherwise the record's isvid. A Kingdee id, in any letter case, adds no segment.
        String modelIsvid = this.getModel().getValue("isvid").toString();
        // 数据上的isvid为空时按当前ISV处理，否则按数据上的isvid处理
        if ((StringUtil.isEmpty(isvId) && StringUtil.isEmpty(modelIsvid)) || (!StringUtil.isEmpty(isvId) && StringUtil.isEmpty(modelIsvid))) {
            if (!ISV_KINGDEE.equalsIgnoreCase(isvId)) {
                // 如果不是金蝶isv，添加isv编码
                urlFormatClone[1] = "/" + isvId;
            }
        } else if ((StringUtil.isEmpty(isvId) && !StringUtil.isEmpty(modelIsvid)) || (!StringUtil.isEmpty(isvId) && !StringUtil.isEmpty(modelIsvid))) {
            if (!ISV_KINGDEE.equalsIgnoreCase(modelIsvid)) {
                // 如果不是金蝶isv，添加isv编码
                urlFormatClone[1] = "/" + modelIsvid;
            }
        }

        // An empty app or number keeps its placeholder, so a record with app "demo" and no number
        // yields "/v2/demo/{servicename}".
        if (StringUtil.isNotEmpty(appId)) {
            urlFormatClone[2] = "/" + appId;
        }
        if (StringUtil.isNotEmpty(serviceName)) {
            urlFormatClone[3] = "/" + serviceName;
        }
        String urlFormat = String.join("", urlFormatClone);
        this.getModel().setValue(KEY_URLFORMAT, urlFormat);
    }

    /**
     * Passes the save event to the shared validation of number and URL format.
     */
    private void saveApiOperation(final BeforeDoOperationEventArgs evt) {
        ApiPluginUtil.validateNumberAndUrlFormat(evt, this);
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 如果关闭还在APIList页面，需要在关闭时刷新父 页面。
        String parentFormId = "";
        if (null != this.getView().getParentView()) {
            parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        }
        // Only an API list parent gets return data: "norefresh" for a record never saved,
        // "refresh" otherwise.
        if (parentFormId.equals("openapi_apilist_tmp")) {
            if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                this.getView().returnDataToParent("norefresh");
            } else {
                this.getView().returnDataToParent("refresh");
            }
        }
        // With the data-change check off, the form closes without an unsaved-changes prompt.
        e.setCheckDataChange(false);
    }

    public void cellClick(final CellClickEvent evt) {
        this.cellClickHandle(evt);
    }

    public void cellDoubleClick(final CellClickEvent evt) {
        this.cellClickHandle(evt);
    }

    private void cellClickHandle(final CellClickEvent evt) {
        evt.getFieldKey();
    }


    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * 获取方法列表
     *
     * @param className 有APIController注解则是从该类中获取方法，否则获取已有服务
     */
    private void getMethodNamesByClassName(final String className) {
        final DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择所属应用。", "OpenApiCustomApiFormPlugin_14", BOS_FORM_BUSINESS));
            return;
        }
        try {
            final String appId = bizApp.getString(NUMBER);
            Boolean hasApiControllerAnnotation = CustomApiUtil.isHasApiControllerAnnotation(appId, className);
            Set<String> methodNames;
            // The source choice also sets plugintype: MSERVICE for a registered microservice class
            // without the controller annotation, DEFAULT otherwise.
            if (!hasApiControllerAnnotation && (MserviceUtil.isHadRegistMservice(className))) {

                this.getModel().setValue("plugintype", PluginTypeEnum.MSERVICE.getValue());
                // 获取微服务的方法
                methodNames = MserviceUtil.getMethodNamesByClassName(className);

            } else {
                this.getModel().setValue("plugintype", PluginTypeEnum.DEFAULT.getValue());
                methodNames = CustomApiUtil.getMethodNames(appId, className);
            }

            final ComboEdit combo = this.getView().getControl(METHODNAME);
            // An empty method list empties the dropdown, clears the API fields and method name,
            // and shows a tip naming the class.
            if (CollectionUtil.isNotEmpty(methodNames)) {

                this.buildMethodNameCombo(methodNames);

            } else {
                combo.setComboItems(Collections.EMPTY_LIST);
                // 没有方法时清除相关字段的值
                this.clearApiInfo();
                this.clearValue(METHODNAME);

                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s 的方法为空。", "OpenApiCustomApiFormPlugin_27", BOS_FORM_BUSINESS), className));
            }
            // The namespace is looked up even when the class offers no methods.
            this.setNameSpace(className);
        } catch (OpenApiException openApiException) {
            // Same clearing as in setNameSpace, so a failed lookup leaves no stale methods or API
            // fields.
            ComboEdit combo = this.getView().getControl(METHODNAME);
            combo.setComboItems(Collections.EMPTY_LIST);
            // 方法名称置空
            this.clearApiInfo();
            this.clearValue(METHODNAME);

            this.getView().showTipNotification(openApiException.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), new OpenApiException(e, ApiErrorCode.ERROR, String.format(ResManager.loadKDString("查询方法失败：%s", "OpenApiCustomApiFormPlugin_28", BOS_FORM_BUSINESS), DataUtil.getMessage(e))));
        }
    }

    /**
     * Each method name becomes both value and caption; item order follows the set's iteration
     * order.
     */
    private void buildMethodNameCombo(final Set<String> methodNames) {
        ComboEdit combo = this.getView().getControl(METHODNAME);
        List<ComboItem> items = new ArrayList<>(methodNames.size());
        methodNames.stream().forEach(it -> {
            ComboItem item = new ComboItem();
            item.setValue(it);
            item.setCaption(new LocaleString(it));
            items.add(item);
        });
        combo.setComboItems(items);
    }

    /**
     * Fills the API description for a class and method. Without an app it shows a tip and stops.
     */
    private void setApiInfo(final String className, final String methodName) {
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择所属应用。", "OpenApiCustomApiFormPlugin_14", BOS_FORM_BUSINESS));
            return;
        }
        // A null class or method returns silently, as happens on an app change before a class is
        // picked.
        if (className == null || methodName == null) {
            return;
        }
        this.clearApiInfo();
        // Microservice classes without the controller annotation take the metadata path and unlock
        // the request method; annotated classes read CustomApiInfo instead.
        if (!CustomApiUtil.isHasApiControllerAnnotation(bizApp.getString(NUMBER), className) && (MserviceUtil.isHadRegistMservice(className))) {
            this.getView().setEnable(Boolean.TRUE, HTTPMETHOD);
            this.setMserviceApiInfo(className, methodName);
            return;
        }

        CustomApiInfo customApiInfo = this.getCustomApiInfo(className, methodName);
        if (customApiInfo != null) {
            this.getModel().setValue(NUMBER, customApiInfo.getNumber());
            this.getModel().setValue(HTTPMETHOD, customApiInfo.getHttpMethod().getCode());
            this.setWebServiceInfo(className, methodName);
            // 处理多语字段修改后的问题
            ApiPluginUtil.handleMulLang(this.getModel(), "name", customApiInfo.getNameML());
            // Request and response lists become tree entries through addTreeEntryProps; empty
            // lists add no rows.
            if (CollectionUtil.isNotEmpty(customApiInfo.getRequest())) {
                this.addTreeEntryProps(BODYENTRYENTITY, customApiInfo.getRequest());
            }
            if (CollectionUtil.isNotEmpty(customApiInfo.getResponse())) {
                this.addTreeEntryProps(RESPENTRYENTITY, customApiInfo.getResponse());
            }
            if (CollectionUtil.isNotEmpty(customApiInfo.getHeaders())) {
                DynamicObjectType objectType = this.getModel().getEntryEntity(KEY_HEADER_ENTRY).getDynamicObjectType();
                // Each header becomes a row: name in headername, the header's desc in headervalue
                // and its example in headerdes, each with its multi-language text.
                for (CustomApiHeader header : customApiInfo.getHeaders()) {
                    DynamicObject entry = new DynamicObject(objectType);
                    entry.set(HEADERNAME, header.getName());
                    entry.set("headervalue", header.getDesc());
                    entry.set("headerdes", header.getExample());
                    this.getModel().createNewEntryRow(KEY_HEADER_ENTRY, entry);
                    int index = this.getModel().getEntryRowCount(KEY_HEADER_ENTRY);
                    ApiPluginUtil.handleMulLang(this.getModel(), "headervalue", header.getDescML(), index);
                    ApiPluginUtil.handleMulLang(this.getModel(), "headerdes", header.getExampleML(), index);
                }
            }
            if (CollectionUtil.isNotEmpty(customApiInfo.getErrorCodes())) {
                DynamicObjectType objectType = this.getModel().getEntryEntity("errorcodeentity").getDynamicObjectType();
                // Each error code becomes a row holding the code and its multi-language
                // description.
                for (CustomApiErrorCode errorCode : customApiInfo.getErrorCodes()) {
                    DynamicObject entry = new DynamicObject(objectType);
                    entry.set("errorcode", errorCode.getCode());
                    entry.set("errorcodedesc", errorCode.getDesc());
                    this.getModel().createNewEntryRow("errorcodeentity", entry);
                    int index = this.getModel().getEntryRowCount("errorcodeentity");
                    ApiPluginUtil.handleMulLang(this.getModel(), "errorcodedesc", errorCode.getDescML(), index);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到对应的API信息。", "OpenApiCustomApiFormPlugin_29", BOS_FORM_BUSINESS));
        }
    }

    /**
     * Fills the description from the microservice metadata of the class. Web service names are set
     * first; then only the first method definition whose service method name equals methodName is
     * used, and without a match nothing more is set.
     */
    private void setMserviceApiInfo(final String className, final String methodName) {
        // get mservice info
        List<MServiceDefineMeta.MethodDefine> methodDefines = MserviceUtil.getMethodInfosByClassName(className);
        // An empty or missing metadata list shows a not-found tip and sets nothing.
        if (!CollectionUtil.isNotEmpty(methodDefines)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到对应的API信息。", "OpenApiCustomApiFormPlugin_29", BOS_FORM_BUSINESS));
            return;
        }

        this.setWebServiceInfo(className, methodName);
        // 构建body参数集合
        for (MServiceDefineMeta.MethodDefine methodDefine : methodDefines) {
            if (!methodName.equals(methodDefine.getServiceMethodName())) {
                continue;
            }

            final List<MServiceDefineMeta.ParamDefine> serviceMethodParam = methodDefine.getServiceMethodParams();
            // The API name is set to the service method name.
            this.getModel().setValue(NAME, methodDefine.getServiceMethodName());
            String serviceMethodPath = methodDefine.getServiceMethodPath();
            // 去除服务路径的前缀 /
            if (serviceMethodPath.startsWith("/")) {
                // Only one leading slash is removed: "/order/query" becomes the number
                // "order/query".
                serviceMethodPath = serviceMethodPath.substring(1);
            }
            this.getModel().setValue(NUMBER, serviceMethodPath);

            if (CollectionUtil.isNotEmpty(serviceMethodParam)) {
                // 获取某个方法下的参数集合
                this.addBodyTreeEntryProps(BODYENTRYENTITY, serviceMethodParam);
            }

            // 获取某个方法下的返回参数集合，单独构建出状态码等
            MServiceDefineMeta.ParamDefine methodReturnParamDefine = methodDefine.getServiceMethodReturnParamDefine();
            // Response rows start with the fixed status, errorCode and message rows, followed by a
            // data row built from the return type.
            this.buildRespStruct();
            this.addRespTreeEntryProps(RESPENTRYENTITY, methodReturnParamDefine);
            break;
        }

    }

    /**
     * Wraps the method's return type in a synthetic "data" parameter at level 0, which
     * buildCustomApiParam stores as level 1; a null return definition gives type "Object" with no
     * children.
     */
    private void addRespTreeEntryProps(String entryKey, MServiceDefineMeta.ParamDefine methodReturnParamDefine) {
        MServiceDefineMeta.ParamDefine data = new MServiceDefineMeta.ParamDefine();
        data.setName("data");
        data.setSimpleTypeStr(methodReturnParamDefine != null ? methodReturnParamDefine.getSimpleTypeStr() : "Object");
        data.setChildParamDefines(methodReturnParamDefine != null ? methodReturnParamDefine.getChildParamDefines() : null);
        data.setLevel(0);
        data.setDescribe("data");
        data.setArray(Boolean.FALSE);
        this.buildCustomApiParam(entryKey, 0, data);
    }

    /**
     * Appends three level-1 rows, status as boolean and errorCode and message as String, none
     * multi-valued. The multi-language indices 1, 2 and 3 assume an empty response entry, which
     * clearApiInfo provides on the setApiInfo path.
     */
    private void buildRespStruct() {
        DynamicObjectType objectType = this.getModel().getEntryEntity(RESPENTRYENTITY).getDynamicObjectType();

        // 标准结构的状态码

        DynamicObject entry = new DynamicObject(objectType);
        entry.set(RESPPARAMNAME, "status");
        entry.set(RESPPARAMTYPE, "boolean");
        entry.set(RESP_LEVEL, 1);
        entry.set(RESPMULVALUE, "0");
        this.getModel().createNewEntryRow(RESPENTRYENTITY, entry);
        ApiPluginUtil.handleMulLang(this.getModel(), RESPDES, new LocaleString("Status: true - Success, false - Failed"), 1);
        ApiPluginUtil.handleMulLang(this.getModel(), RESPEXAMPLE, new LocaleString("false"), 1);

        DynamicObject entry1 = new DynamicObject(objectType);
        entry1.set(RESPPARAMNAME, "errorCode");
        entry1.set(RESPPARAMTYPE, "String");
        entry1.set(RESP_LEVEL, 1);
        entry1.set(RESPMULVALUE, "0");
        this.getModel().createNewEntryRow(RESPENTRYENTITY, entry1);
        ApiPluginUtil.handleMulLang(this.getModel(), RESPDES, new LocaleString("ErrorCode"), 2);
        // The example is a random five-character alphanumeric string, JSON-quoted like "a1B2c"
        // with its quotes, so it changes on every rebuild.
        ApiPluginUtil.handleMulLang(this.getModel(), RESPEXAMPLE, new LocaleString((JSON.toJSONString(RandomStringUtils.randomAlphanumeric(5)))), 2);

        DynamicObject entry2 = new DynamicObject(objectType);
        entry2.set(RESPPARAMNAME, "message");
        entry2.set(RESPPARAMTYPE, "String");
        entry2.set(RESP_LEVEL, 1);
        entry2.set(RESPMULVALUE, "0");
        this.getModel().createNewEntryRow(RESPENTRYENTITY, entry2);
        ApiPluginUtil.handleMulLang(this.getModel(), RESPDES, new LocaleString("Error Message"), 3);
        ApiPluginUtil.handleMulLang(this.getModel(), RESPEXAMPLE, new LocaleString((JSON.toJSONString(RandomStringUtils.randomAlphanumeric(5)))), 3);
    }

    /**
     * Each top-level microservice parameter is added with parent id 0; its children follow
     * recursively.
     */
    private void addBodyTreeEntryProps(final String entryKey, final List<MServiceDefineMeta.ParamDefine> serviceMethodParam) {
        for (int i = 0; i < serviceMethodParam.size(); i++) {
            MServiceDefineMeta.ParamDefine param = serviceMethodParam.get(i);
            this.buildCustomApiParam(entryKey, 0, param);
        }
    }

    /**
     * Microservice counterpart of the CustomApiParam overload: appends one row and then its
     * children depth-first, choosing field names by entry key the same way.
     */
    private void buildCustomApiParam(String entryKey, Object pid, MServiceDefineMeta.ParamDefine param) {
        if (param == null) {
            return;
        }
        DynamicObjectType objectType = this.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        final String paramName = BODYENTRYENTITY.equals(entryKey) ? PARAMNAME : RESPPARAMNAME;
        final String paramType = BODYENTRYENTITY.equals(entryKey) ? PARAMTYPE : RESPPARAMTYPE;
        final String isMust = BODYENTRYENTITY.equals(entryKey) ? MUST : RESPPARAMMUST;
        final String example = BODYENTRYENTITY.equals(entryKey) ? EXAMPLE : RESPEXAMPLE;
        final String desc = BODYENTRYENTITY.equals(entryKey) ? BODYPARAMDES : RESPDES;
        final String levelName = BODYENTRYENTITY.equals(entryKey) ? BODY_LEVEL : RESP_LEVEL;
        final String isMulValue = BODYENTRYENTITY.equals(entryKey) ? REQMULVALUE : RESPMULVALUE;
        DynamicObject entry = new DynamicObject(objectType);
        entry.set(paramName, param.getName());
        // 返回传入的类型str
        String simpleTypeStr = param.getSimpleTypeStr();
        entry.set(paramType, simpleTypeStr);
        entry.set(isMust, param.isRequired() ? "1" : "0");
        // Metadata levels are stored one higher: a top-level parameter at level 0 is stored as 1,
        // its child at level 1 as 2.
        entry.set(levelName, param.getLevel() + 1);
        entry.set(isMulValue, param.isMulValue());
        entry.set(PID, pid);
        this.getModel().createNewEntryRow(entryKey, entry);
        int index = this.getModel().getEntryRowCount(entryKey);
        this.getModel().setValue(isMulValue, Boolean.valueOf(param.isMulValue()), index - 1);
        ApiPluginUtil.handleMulLang(this.getModel(), desc, new LocaleString(param.getDescribe()), index);
        // Description and example are wrapped as single LocaleStrings; the example is JSON-encoded
        // by fastjson with dates in its date format, so a null example becomes the text null.
        ApiPluginUtil.handleMulLang(this.getModel(), example, new LocaleString(JSON.toJSONString(param.getExample(), SerializerFeature.WriteDateUseDateFormat)), index);
        if (param.getChildParamDefines() != null && param.getChildParamDefines().size() > 0) {
            param.getChildParamDefines().forEach(it -> this.buildCustomApiParam(entryKey, entry.get(ID), it));
        }
    }

    private void setWebServiceInfo(String className, String methodName) {
        // 加载webservice相关信息
        this.getModel().setValue(INPUTPARAM, methodName);
        this.getModel().setValue(OUTPUTPARAM, methodName + "Response");
        // The namespace is fetched only when the field is empty, so an existing namespace survives
        // a method change.
        final String nameSpace = this.getModel().getValue(NAMESPACE).toString();
        if (StringUtil.isEmpty(nameSpace)) {
            this.setNameSpace(className);
        }
    }

    /**
     * Returns null without an app. A JSON string in the page cache under "className_methodName",
     * for example "OrderApi_query", is parsed first; otherwise CustomApiUtil loads the info, and
     * the result is not written to the cache here.
     */
    private CustomApiInfo getCustomApiInfo(String className, String methodName) {
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        if (bizApp == null) {
            return null;
        }

        String customApiInfoJson = getPageCache().get(className + "_" + methodName);
        CustomApiInfo customApiInfo;
        if (customApiInfoJson != null) {
            customApiInfo = JsonUtil.parseObject(customApiInfoJson, CustomApiInfo.class);
        } else {
            customApiInfo = CustomApiUtil.getCustomApiInfo(bizApp.getString(NUMBER), className, methodName);
        }
        return customApiInfo;
    }

    /**
     * Leaves the method name, namespace, headers and error codes in place; callers that need those
     * reset clear them separately.
     */
    private void clearApiInfo() {
        this.clearValue(NUMBER, HTTPMETHOD, INPUTPARAM, OUTPUTPARAM);
        this.getModel().deleteEntryData(BODYENTRYENTITY);
        this.getModel().deleteEntryData(RESPENTRYENTITY);
    }

    /**
     * Sets each named field to null in turn through the model, like any other value change.
     */
    private void clearValue(final String... args) {
        for (String arg : args) {
            this.getModel().setValue(arg, null);
        }
    }

    /**
     * One item per ApiDefType constant, captioned with its name and valued with its code as a
     * string.
     */
    private List<ComboItem> buildApiDefTypeComboItem() {
        List<ComboItem> items = new ArrayList(10);
        for (ApiDefType type : ApiDefType.values()) {
            items.add(new ComboItem(new LocaleString(type.getName()), String.valueOf(type.getCode())));
        }
        return items;
    }

    /**
     * A copied record takes the current ISV, counts as new and keeps its number locked.
     */
    public void afterCopyData(final EventObject e) {
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        // 复制时，设置为新建状态
        this.getView().getPageCache().put("isNew", "true");
        this.getView().setEnable(Boolean.FALSE, KEY_NUMBER);

        // The copy's class and method drive the rebuild: methods are listed, headers and error
        // codes reset and API info reloaded from the class.
        final String className = (String) this.getModel().getValue(CLASSNAME);
        final String methodName = (String) this.getModel().getValue(METHODNAME);
        // 选择类后加载方法
        this.getMethodNamesByClassName(className);
        try {
            // 更新方法信息
            this.getModel().deleteEntryData(KEY_HEADER_ENTRY);
            this.getModel().deleteEntryData("errorcodeentity");
            ApiPluginUtil.buildHeader(this.getModel());
            this.setApiInfo(className, methodName);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }

        // 隐藏插件预览区域
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");

        // 根据页面参数更新异步标识
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String isasync = (String) showParameter.getCustomParam("isasync");
        // The async flag follows the isasync page parameter through
        // ApiPluginUtil.updateAsyncUrlFlag.
        ApiPluginUtil.updateAsyncUrlFlag(isasync, getModel());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Closing the openapi_testapi_l form hides flex_test even when it returns no data.
        if (event.getActionId().equals("openapi_testapi_l")) {
            this.getView().setVisible(false, "flex_test");
        }

        // 关闭时未返回数据则不处理
        Object object = event.getReturnData();
        if (object == null) {
            return;
        }
        try {
            Map<String, Object> reMap = (Map) object;
            String actionId = event.getActionId();
            // The plugin manager returns its list under "value"; an empty map leaves the stored
            // plugins unchanged.
            if ("pluginRegister".equals(actionId)) {
                if (!reMap.isEmpty()) {
                    final List<Map<String, Object>> pluginList = (List) reMap.get("value");
                    this.getModel().setValue(KEY_PLUGIN, SerializationUtils.toJsonString(pluginList));
                }
            } else if ("indigesttemplate".equals(actionId) || "outdigesttemplate".equals(actionId)) {
                // The digest template forms return script_text, stored in the field named like the
                // action id, indigesttemplate or outdigesttemplate.
                String scriptText = (String) reMap.get("script_text");
                this.getModel().setValue(actionId, scriptText);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }
}

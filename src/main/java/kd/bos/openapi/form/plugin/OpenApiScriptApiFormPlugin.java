/*
 * Drives the editing form for a script-type open API: it fills defaults on create, copy and load,
 * keeps the displayed url format in step with the isv, app, number, async flag and path variables,
 * and validates the record before save. Request, response and referenced-resource entry grids are
 * edited directly or rebuilt from JSON returned by a child import form, with levels and parent ids
 * linking nested rows. A script tree appends stored script code into the pre-script editor. The
 * editor text is copied into the hidden field only when saving. Page-cache flags ("isNew",
 * "isSaveIgnoreIsvId") carry state between the events.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.AsyncTypeEnum;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.resource.MulLangUtil;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.openapi.form.util.PathvariablePluginUtil;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.openapi.form.util.WsdlExportUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Form plugin for the script API bill; it listens for F7 selection on the resource reference,
 * clicks in the pre-script tree and cell clicks on the body grid, alongside the usual form events
 * it overrides.
 */
public class OpenApiScriptApiFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, TreeNodeClickListener, CellClickListener {
    /**
     * ISV id that gets no isv segment in the url: when the current or stored isv equals it, the
     * second url segment stays empty.
     */
    private static final String ISV_KINGDEE = "kingdee";
    private static final String BODYTAB = "bodytab";
    private static final String KEY_URLFORMAT = "urlformat";
    private static final String KEY_PLUGIN = "plugin";
    private static final String KEY_CUSTOM_SORT = "customsort";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_APISERVICETYPE = "apiservicetype";
    private static final String KEY_APPID = "appid";
    private static final String KEY_HEADER_ENTRY = "headerentryentity";
    private static final String HTTPMETHOD = "httpmethod";

    public static final String BODYENTRYENTITY = "bodyentryentity";
    public static final String TABAP = "tabap";
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";
    private static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PID = "pid";
    public static final String ID = "id";
    public static final String BODYPREVIEW = "bodypreview";
    public static final String JSONIMPORT_BODY = "jsonimport_body";
    public static final String JSONIMPORT_RESP = "jsonimport_resp";
    public static final String RESPENTRYENTITY = "respentryentity";
    public static final String RESOURCEENTITY = "resourceentity";
    public static final String RESPPREVIEW = "resppreview";
    public static final String FILTER_COLUMN = "filter_column";
    public static final String PARAMNAME = "paramname";
    public static final String BODY_LEVEL = "body_level";
    public static final String REQMULVALUE = "is_req_mul_value";
    public static final String RESPMULVALUE = "is_resp_mul_value";
    public static final String RESPPARAMNAME = "respparamname";
    public static final String RESP_LEVEL = "resp_level";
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
    private static final String STATUS = "status";
    /**
     * Url segments joined in order: version prefix, isv, app and service name. The last two are
     * placeholders until an app and a number are known. For example, with nothing filled in and no
     * isv segment, the result is "/v2/{appId}/{servicename}". Each use clones the array first, so
     * the shared static array is never changed.
     */
    private static final String[] urlformatArr = {"/v2", "", "/{appId}", "/{servicename}"};
    private static final String NAMESPACE = "namespace";
    public static final String INPUTPARAM = "wsinputparam";
    public static final String OUTPUTPARAM = "wsoutputparam";
    public static final String PRESCRIPT_TAG = "prescript_tag";
    public static final String POSSCRIPT_TAG = "posscript_tag";
    public static final String PRE_SCRIPT_CODE = "pre_script_code";
    public static final String POS_SCRIPT_CODE = "pos_script_code";
    private static final String PRE_TREE_VIEW = "pretreeview";
    public static final String OPENAPI_SCRIPT = "openapi_script";
    public static final String OPENAPI_SCRIPTAPI = "openapi_scriptapi";
    public static final String ADDCHILDENTRY = "addchildentry";
    public static final String SCRIPT_CODE_TAG = "script_code_tag";
    public static final String SCRIPTHELPER = "scripthelper";
    public static final String OPENAPI_SCRIPT_HELPER = "openapi_script_helper";
    private static final String BTN_TESTAPI = "testapi";
    private static final String PARAM_TYPE = "type";
    private static final String KEY_ISMUL = "isMul";
    private static final String KEY_RES_ALIAS = "res_alias";
    private static final String KEY_RES_REF = "res_ref";
    private static final String WEBSERVICE_LAB="webserviceflex";
    private static final String KEY_ISVID= "isvid";

    private static final String OP_INSERTENTRY= "insertentry";
    private static final String KEY_ADDRESPCHILDENTRY = "addrespchildentry";

    /**
     * Full-string pattern used for parameter names and resource aliases: a letter first, then
     * letters, digits or underscores. "a_1" matches, "1a" does not, and an empty string does not
     * match either.
     */
    private static final String RES_ALIAS_RULE="^[a-zA-Z][a-zA-Z0-9_]*$";
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";
    /**
     * Passed to String.matches, so the whole plugin value must be "[" followed by at least one
     * character and ending with "]". For example, "[\"x\"]" matches and "{...}" does not.
     */
    private static final String PLUGIN_MATCH="\\[.+\\]";
    private static final String GEN_WSDL="genwsdl";

    @Override
    public void registerListener(EventObject e) {
        // Registers click handlers on the plugin field, the filter column and the two digest
        // template fields. The click method handles plugin and digest-template clicks.
        super.registerListener(e);
        addClickListeners("plugin","filter_column", "indigesttemplate", "outdigesttemplate");

        // Tree clicks are routed to treeNodeClick, which appends the chosen script's code to the
        // pre-script editor.
        TreeView preTree = this.getView().getControl(PRE_TREE_VIEW);
        preTree.addTreeNodeClickListener(this);


        // Lets beforeF7Select narrow the list of APIs that can be referenced before the F7 list
        // opens.
        ItemClassEdit edit = (ItemClassEdit) this.getControl(KEY_RES_REF);
        edit.addBeforeF7SelectListener(this);
        //绑定参数设置单据体事件
        EntryGrid bodyEntries = this.getView().getControl(BODYENTRYENTITY);
        bodyEntries.addCellClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        // The caption comes from the resource bundle, so it follows the user's language rather
        // than the bill's stored title.
        showParameter.setCaption(ResManager.loadKDString("脚本API","OpenApiScriptApiFormPlugin_25",BOS_OPEN_FORMPLUGIN));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom params on the show parameter come from the opener (api service type, async flag,
        // app, custom sort, group) and drive the defaults set below.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object apiServiceType = formShowParameter.getCustomParam(KEY_APISERVICETYPE);

        getView().setVisible(Boolean.FALSE, "bar_apiauthorize");
        //设置isvid默认是当前用户的isvid
        String isvId = ISVServiceHelper.getISVInfo().getId();

        this.getModel().setValue(KEY_ISVID,isvId);

        // With no service type passed in, "3" is used, so the non-blank branch below always runs
        // for a new record.
        if(StringUtils.isBlank(apiServiceType)){
            apiServiceType="3";
        }

        if (StringUtils.isNotBlank(apiServiceType)) {
            this.getModel().setValue(KEY_APISERVICETYPE, apiServiceType);
            //应用编码和业务分类动态设置
            String urlformat = "";
            // Works on a copy so the static segment array stays unchanged for later calls.
            String[] urlArr = urlformatArr.clone();
            // Only the script service type gets the async and isv url segments and the app, custom
            // sort and group presets.
            if ((ApiServiceType.SCRIPT.ordinal() + "").equals(apiServiceType)) {
                String isasync = (String) formShowParameter.getCustomParam("isasync");
                if (StringUtil.isNotEmpty(isasync) && "true".equals(isasync)) {
                    this.getModel().setValue("isasync", AsyncTypeEnum.ASYNC.getValue());
                    // Async APIs get "/v2/async" as the first segment; updateUrlFormat applies the
                    // same rule from the model's isasync value.
                    urlArr[0] = urlArr[0] + "/async";
                }
                // Case-sensitive compare here, while updateUrlFormat ignores case. For an isv id
                // "abc" the url becomes "/v2/abc/{appId}/{servicename}".
                if (!ISV_KINGDEE.equals(isvId)) {
                    urlArr[1] = "/" + isvId;
                }
                urlformat = String.join("", urlArr);
                this.getModel().setValue(KEY_URLFORMAT, urlformat);
                Map<String, Object> creMap = formShowParameter.getCustomParams();
                Object paramAppid = creMap.get(KEY_APPID);
                // When the opener supplies an app, the url is rebuilt at once, so the app
                // placeholder is replaced by the app number.
                if (StringUtils.isNotBlank(creMap) && paramAppid != null) {
                    this.getModel().setValue(KEY_APPID, paramAppid);

                    this.updateUrlFormat();

                    Object paramCusid = creMap.get("cusid");
                    if (paramCusid != null) {
                        this.getModel().setValue("customsort", paramCusid);
                    }
                }
                // A group id other than the system group is looked up by number in
                // open_customgroup and set on the record. A missing group loads as null.
                if (creMap.size() > 0 && creMap.get("groupId") != null) {
                    String groupId = creMap.get("groupId").toString();
                    if (!"customgroup-sys".equals(groupId) && StringUtil.isNotEmpty(groupId)) {
                        DynamicObject group = BusinessDataServiceHelper.loadSingle("open_customgroup", new QFilter[]{new QFilter(KEY_NUMBER, "=", groupId)});
                        this.getModel().setValue("group", group);
                    }
                }
            }
        }

        Tab tabap = this.getView().getControl(TABAP);
        // Opens on the request body tab each time a record is created.
        tabap.activeTab(BODYTAB);

        //初始化树
        this.buildPreScriptTree();

        // ApiPluginUtil.buildHeader fills the header entries of a new record, and the current
        // cosmic version is stored so the save-time version check has a value.
        ApiPluginUtil.buildHeader(this.getModel());
        getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());

        // "isNew" marks an unsaved record in the page cache; a successful save sets it to "false".
        this.getView().getPageCache().put("isNew", "true");
        //隐藏路径变量所在url格式
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        //页面router和url分开展示
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");
    }


    @Override
    public void afterLoadData(EventObject e) {
        // Runs for a saved record read from storage.
        super.afterLoadData(e);
        //编码和应用不可修改
        this.getView().setEnable(Boolean.FALSE, KEY_NUMBER,KEY_APPID);
        Tab tabap = this.getView().getControl(TABAP);
        tabap.activeTab(BODYTAB);
        // Puts the stored pre-script into the code editor. setScriptInHiddenParam does the reverse
        // at save time.
        this.setScriptCode();

        this.buildPreScriptTree();

        //预处理当前数据库的头里面字段的值
        ApiPluginUtil.preSetHeader(this.getModel());
        //隐藏forbidden
        getView().setVisible(false,"forbidden");
        //获取所有的扩展实体
        ApiPluginUtil.beforeLoadGetExtEntry(getModel(), OPENAPI_SCRIPTAPI);
        //隐藏路径变量所在url格式
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        //页面router和url分开展示
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");
    }

    /**
     * A copy is handled like a new record: it gets the current user's isv, a fresh script tree and
     * the copied script text, and is marked as new.
     */
    @Override
    public void afterCopyData(EventObject e) {
        //isvid重新设置
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue(KEY_ISVID,isvId);


        //初始化树
        this.buildPreScriptTree();
        this.setScriptCode();

        this.getView().getPageCache().put("isNew", "true");
        //隐藏路径变量所在url格式
        this.getView().setVisible(Boolean.FALSE, "hiddenplugin");
        //页面router和url分开展示
        this.getView().setVisible(Boolean.FALSE, "pvurlformat");
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // The async flag is read from the show parameter, not from the copied data, so the url
        // follows how the copy was opened.
        String isasync = (String) showParameter.getCustomParam("isasync");
        //更新异步标识
        ApiPluginUtil.updateAsyncUrlFlag(isasync,this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The url and parameter controls depend on values only known after binding, so they are
        // set up here.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String type = (String) showParameter.getCustomParam(KEY_APISERVICETYPE);
        if (StringUtils.isEmpty(type)) {
            type = getModel().getValue(KEY_APISERVICETYPE).toString();
        }
        //如果是get请求 则隐藏WEBSERVICE_LAB的列
        if(null!=getModel().getValue(HTTPMETHOD)){
            String httpmethod = getModel().getValue(HTTPMETHOD).toString();
            if(httpmethod.equals("0")){
                getView().setVisible(Boolean.FALSE,WEBSERVICE_LAB,ADDCHILDENTRY);
            }else{
                getView().setVisible(Boolean.TRUE,WEBSERVICE_LAB,ADDCHILDENTRY);
            }
        }

        // Rebuilds the type drop-downs. For the request grid, initParamType removes STRUCT and ANY
        // when the method is "0".
        initParamType("paramtype", DataType.getScriptDataType());

        //入参为body时,获取param可填,设置入参idea参数说明默认值
        ApiPluginUtil.bodyOrQueryTabVisible(getView());
        initParamType("paramtype", DataType.getScriptDataType());
        initParamType("respparamtype", DataType.getScriptDataType());
        // When the system property env.type is "prod", the test button is hidden.
        if ("prod".equals(System.getProperty("env.type"))) {
            getView().setVisible(Boolean.FALSE, BTN_TESTAPI);
        }

        // ApiPluginUtil.setFullUrlformat fills in the complete url format for display;
        // afterDoOperation calls it again after a successful save.
        ApiPluginUtil.setFullUrlformat(this.getModel());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) throws KDException {
        super.beforeDoOperation(args);
        // Every check below throws on failure; both catch blocks cancel the operation and show the
        // message, so a failed check never lets the save through.
        try {
            Object source = args.getSource();
            if (source instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) source;
                String operateKey = operate.getOperateKey();
                if ("save".equals(operateKey)) {
                    // The isv check is skipped only when the cache flag is exactly "true".
                    // propertyChanged sets that flag, and it stays "false" once any other field
                    // has changed.
                    if (!"true".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                        ApiPluginUtil.checkIsKingdee(this.getModel());
                    }

                    //检查编码合法性
                    saveApiOperation(args);
                    // Name checks throw on the first bad row; see matchesAllName.
                    matchesAllName();
                    // Copies the editor text into the hidden pre-script field before saving.
                    // Without this, edits made in the code editor would not be stored.
                    this.setScriptInHiddenParam();

                    //检查循环引用
                    ApiPluginUtil.checkCycleRef(args,getModel(),getView());

                    String ver=getModel().getValue("cosmicver")==null?"":getModel().getValue("cosmicver").toString();
                    ApiPluginUtil.matchCosmicVer(ver,getView());

                    //校验插件合法性
                    String pluginInfoStr = (String) getModel().getValue(KEY_PLUGIN);
                    String appId = getAppId();
                    // getAppId throws when no app is chosen, so a record without an app cannot be
                    // saved.
                    ApiPluginUtil.checkPlugin(appId,"",pluginInfoStr,args,getView(),getModel());
                    // 若存在路径变量，替换掉路径变量
                    PathvariablePluginUtil.handlePvUrlformat(getModel(),this.getView(),OPENAPI_SCRIPTAPI);

                    //保存扩展实体
                    ApiPluginUtil.beforeSaveSetExtEntry(getModel(),OPENAPI_SCRIPTAPI);
                }else if("close".equals(operateKey)){
                    // Clearing the changed flag stops the close from asking about unsaved changes.
                    this.getModel().setDataChanged(false);
                }else if(OP_INSERTENTRY.equals(operateKey)){
                    // Adding a child row needs each selected request row to be of type STRUCT. A
                    // tip is shown for each row that is not, and the operation is cancelled.
                    TreeEntryGrid body=getControl(BODYENTRYENTITY);
                    int[] rows = body.getSelectRows();
                    for(int i:rows) {
                        //获取单据体类型值
                        Object type = this.getModel().getValue(PARAMTYPE,i);
                        if(null==type || !type.equals(DataType.STRUCT.type())){
                            this.getView().showTipNotification(ResManager.loadKDString("参数类型必须为‘Struct’","OpenApiScriptApiFormPlugin_0",BOS_OPEN_FORMPLUGIN));
                            args.setCancel(true);
                        }
                    }
                }else if(KEY_ADDRESPCHILDENTRY.equals(operateKey)){
                    // Same rule for the response grid, checked through the response type column.
                    TreeEntryGrid resp=getControl(RESPENTRYENTITY);
                    int[] rows = resp.getSelectRows();
                    for(int i:rows) {
                        //获取单据体类型值
                        Object type = this.getModel().getValue(RESPPARAMTYPE,i);
                        if(null==type || !type.equals(DataType.STRUCT.type())){
                            this.getView().showTipNotification(ResManager.loadKDString("参数类型必须为‘Struct’","OpenApiScriptApiFormPlugin_0",BOS_OPEN_FORMPLUGIN));
                            args.setCancel(true);
                        }
                    }
                }else if(GEN_WSDL.equals(operateKey)){
                    // 检查webservice相关信息
                    WsdlExportUtil.checkWebserviceInfo((String) this.getModel().getValue(NAMESPACE),
                            (String) this.getModel().getValue(INPUTPARAM),
                            (String) this.getModel().getValue(OUTPUTPARAM));
                }
            }
        } catch (KDException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e2) {
            args.setCancel(true);
            FormOpener.showErrorMessage(this.getView(), e2);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        try{
            // Runs after the operation; a KDException only shows its message, while any other
            // exception goes to the error dialog.
            if (BODYPREVIEW.equals(opKey)) {
                this.paramPreview(BODYENTRYENTITY);
            } else if (RESPPREVIEW.equals(opKey)) {
                this.paramPreview(RESPENTRYENTITY);
            } else if ("close".equals(opKey)) {
                // A primary key of 0 means the record was never saved, so the parent is told not
                // to refresh.
                if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                    this.getView().returnDataToParent("norefresh");
                }
            } else if ("save".equals(opKey) && args.getOperationResult().isSuccess()) {
                String url = (String) getModel().getValue("urlformat");
                // The ACL model for the API is removed by its url format after a successful save,
                // disable or publish, so later lookups do not use outdated data.
                ApilAclManager.removeApiAclModel(url);
                this.getView().setEnable(Boolean.FALSE, NUMBER);
                this.getView().getPageCache().put("isNew", "false");
                //补全urlformat
                ApiPluginUtil.setFullUrlformat(this.getModel());
            } else if (JSONIMPORT_BODY.equals(opKey)) {
                // The import form is given the current row count. Its return data comes back in
                // closedCallBack under "bodyJson" or "respJson", which then replaces that grid.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("rows", this.getModel().getEntryEntity(BODYENTRYENTITY).size());
                FormOpener.showForm(this, "openapi_import_json", null, params, "bodyJson");
            } else if (JSONIMPORT_RESP.equals(opKey)) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("rows", this.getModel().getEntryEntity(RESPENTRYENTITY).size());
                FormOpener.showForm(this, "openapi_import_json", null, params, "respJson");
            } else if ("forbidden".equals(opKey) && args.getOperationResult().isSuccess()) {
                String url = (String) getModel().getValue("urlformat");
                ApilAclManager.removeApiAclModel(url);
            } else if ("publish".equals(opKey) && args.getOperationResult().isSuccess()) {
                String url = (String) getModel().getValue("urlformat");
                ApilAclManager.removeApiAclModel(url);
            }else if(GEN_WSDL.equals(opKey)) {
                String urlformat = (String) getModel().getValue("urlformat");
                //替换路径变量
                urlformat = PathvariablePluginUtil.replaceUrlPathVariableToExample(this.getModel(), urlformat);
                // Example: with client context path C and url format "/v2/fi/getx", the address is
                // C + "kapi/v2/fi/getx?wsdl"; the session id is passed along for the export.
                String url = RequestContext.get().getClientFullContextPath()+"kapi"+urlformat+"?wsdl";
                WsdlExportUtil.exportWsdl(getView(),url,RequestContext.get().getGlobalSessionId(),(String)getModel().getValue("number"));
            }else if ("upbodyentry".equals(opKey) || "downbodyentry".equals(opKey)) {
                this.updateUrlFormat();
            }
        }catch (KDException e2){
            this.getView().showErrorNotification(e2.getMessage());
        }catch (Exception e){
            FormOpener.showErrorMessage(this.getView(),e);
        }
    }

    /**
     * 新增行后刷新层级
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Sets the level of a new request or response row. A row whose pid matches another row's
        // primary key gets that row's level plus one; otherwise it gets 1. Example: a child added
        // under a row at level 2 gets level 3. Only the first added row of the event is updated.
        String entryName = e.getEntryProp().getName();
        if (entryName.equals(BODYENTRYENTITY) || entryName.equals(RESPENTRYENTITY)) {
            DynamicObject pRow = getModel().getEntryRowEntity(entryName, e.getRowDataEntities()[0].getRowIndex());
            DynamicObjectCollection entrys = getModel().getEntryEntity(entryName);
            Integer level = 1;
            for (DynamicObject row : entrys) {
                if (row.getPkValue().equals(pRow.get(PID))) {
                    level = entryName.equals(BODYENTRYENTITY) ? (row.getInt(BODY_LEVEL) + 1) : (row.getInt(RESP_LEVEL) + 1);
                    break;
                }
            }
            this.getModel().setValue(entryName.equals(BODYENTRYENTITY) ? BODY_LEVEL : RESP_LEVEL, level, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    /**
     * 预览生成请求体和响应体
     */
    private void paramPreview(String entryKey) {
        // Collects webservice settings and the selected grid, turned into a sample JSON structure,
        // for the preview form.
        String httpMethod = (String) getModel().getValue(HTTPMETHOD);
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) getModel().getValue(NAMESPACE);

        Map<String, Object> param = new HashMap<>(8);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);
        Object resultObj = CustomApiUtil.getCustomParams(entryKey, dynamicObjects);
        String jsonStr = JsonUtil.format(resultObj);

        param.put("preData", jsonStr);
        // A response preview is wrapped in an OpenApiResult with error code "0" and an empty
        // message, so it matches the shape a caller receives; the plain JSON put just above is
        // replaced.
        if (entryKey.equalsIgnoreCase(RESPENTRYENTITY)) {
            OpenApiResult result = new OpenApiResult();
            result.setData(resultObj);
            result.setErrorCode("0");
            result.setMessage("");
            param.put("preData", JsonUtil.format(result));
        }
        // The GET flag is true only for a request preview when the method is "0", so a response
        // preview never gets it.
        boolean isGetMethod = "0".equals(httpMethod) && entryKey.equalsIgnoreCase(BODYENTRYENTITY);
        param.put("isGetMethod", isGetMethod);
        param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("previewType", entryKey);
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put(NAMESPACE, nameSpace);
        FormOpener.showForm(this, "openapi_struct_preview", ResManager.loadKDString("数据预览", "OpenApiScriptApiFormPlugin_19", BOS_OPEN_FORMPLUGIN), param, null);
    }

    /**
     * 测试接口
     */
    private void openTestApiForm() {
        // Builds the test form parameters from the request grid only. Unlike paramPreview, the GET
        // flag depends only on the method and no preview type is passed.
        String httpMethod = (String) getModel().getValue(HTTPMETHOD);
        String inputParam = (String) getModel().getValue(INPUTPARAM);
        String outputParam = (String) getModel().getValue(OUTPUTPARAM);
        String nameSpace = (String) getModel().getValue(NAMESPACE);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(BODYENTRYENTITY);
        Object resultObj = CustomApiUtil.getCustomParams(BODYENTRYENTITY, dynamicObjects);
        String jsonStr = JsonUtil.format(resultObj);
        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", jsonStr);
        param.put("isGetMethod", "0".equals(httpMethod));
        param.put("preUrl", this.getModel().getValue(KEY_URLFORMAT));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put(INPUTPARAM, inputParam);
        param.put(OUTPUTPARAM, outputParam);
        param.put(NAMESPACE, nameSpace);
        FormOpener.showApiTestForm(this, ResManager.loadKDString("API测试", "OpenApiScriptApiFormPlugin_20", BOS_OPEN_FORMPLUGIN), param, null);
    }

    /**
     * Returns obj when it is not null; otherwise it returns the data type's default value as JSON,
     * with dates written in date format. propertyChanged always passes null, so it always gets the
     * default.
     */
    private Object setDefaultValue(String dataType, Object obj) {
        if (obj != null) {
            return obj;
        }
        return JSON.toJSONString(DataType.getDefaultValue(dataType), SerializerFeature.WriteDateUseDateFormat);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object object = event.getReturnData();
        // Closing the test form hides the test panel even when no data came back, so this runs
        // before the null check.
        if (event.getActionId().equals("openapi_testapi_l")) {
            getView().setVisible(false, "flex_test");
        }
        if (object == null) {
            return;
        }
        try {
            // Every action handled here returns a map. Any action id not matched below, for
            // example "respJson", replaces the response grid.
            Map<String, Object> reMap = (Map<String, Object>) object;
            String actionId = event.getActionId();
            if (event.getActionId().equals("bodyJson")) {
                // Import replaces all request rows; top-level rows start with pid 0 and level 0,
                // so they get level 1.
                getModel().deleteEntryData(BODYENTRYENTITY);
                transMapToBodyRows(reMap, 0L, 0);
            } else if ("pluginRegister".equals(actionId)) {
                // The plugin picker returns its selection under "value", which is stored as a JSON
                // string in the plugin field.
                if(!reMap.isEmpty()) {
                    List<Map<String, Object>> pluginList = (List<Map<String, Object>>) reMap.get("value");
                    getModel().setValue(KEY_PLUGIN, SerializationUtils.toJsonString(pluginList));
                }
            } else if ("indigesttemplate".equals(actionId) || "outdigesttemplate".equals(actionId)) {
                // The digest template editors return their text under "script_text", written into
                // the field named after the action id.
                String scriptText = (String) reMap.get("script_text");
                this.getModel().setValue(actionId, scriptText);
            } else {
                getModel().deleteEntryData(RESPENTRYENTITY);
                transMapToRespRows(reMap, 0L, 0);
            }

        } catch (OpenApiException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e2) {
            FormOpener.showErrorMessage(this.getView(), e2);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals("apitest")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // On Yes, creates the unit-test app before opening the test form.
                OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                this.openTestApiForm();
            }
        } else if (evt.getCallBackId().equals("update_api")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // On Yes, runs the save operation again, which goes through beforeDoOperation.
                this.getView().invokeOperation("save", OperateOption.create());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals(BTN_TESTAPI)) {
            this.openTestApiForm();
        } else if(evt.getItemKey().equals("callbackurl")) {
            ApiPluginUtil.callbackUrl(this);
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // The plugin field opens the plugin picker as a modal; its result comes back to
        // closedCallBack as "pluginRegister".
        if (KEY_PLUGIN.equals(control.getKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ide_plugins");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginRegister"));
            String plugins = (String)getModel().getValue(KEY_PLUGIN);
            DynamicObject app = (DynamicObject) getModel().getValue(KEY_APPID);
            // When an app is chosen, its id is passed, together with the "webapi" filter type, to
            // the picker.
            if (StringUtils.isNotBlank(app)) {
                String bizAppId = app.getString("id");
                if (StringUtils.isNotBlank(bizAppId)) {
                    formShowParameter.setCustomParam("bizappid", bizAppId);
                    formShowParameter.setCustomParam("scriptfiltertype", "webapi");
                }
            }

            //历史数据为对象数组，新版本为字符串数组。只有新版本才传值进去
            if(isUseNewVersionPlugin() && StringUtils.isNotBlank(plugins)){
                formShowParameter.setCustomParam("value",SerializationUtils.fromJsonString(plugins,List.class));
            }

            this.getView().showForm(formShowParameter);
        } else if ("indigesttemplate".equals(control.getKey()) || "outdigesttemplate".equals(control.getKey())) {
            // Digest template clicks go to ApiPluginUtil.digestLogFormShow with this plugin's
            // name.
            ApiPluginUtil.digestLogFormShow(control.getKey(),this.getModel(),this.getView(),getPluginName());
        }
    }

    /**
     * 是否为新版本插件：新版本是列表形式的
     */
    private boolean isUseNewVersionPlugin(){
        // True for a blank value or one matching PLUGIN_MATCH. For example, "[\"a.b.C\"]" passes
        // and a value not wrapped in brackets does not.
        String pluginInfoStr = (String) getModel().getValue(KEY_PLUGIN);
        return StringUtils.isBlank(pluginInfoStr) || pluginInfoStr.matches(PLUGIN_MATCH);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Handles each field change: keeps the save-time isv flag, rebuilds the url, validates
        // names and examples, and syncs aliases.
        String propName = e.getProperty().getName();

        //有编码或者isvid是金蝶发的才不变false
        if(ApiPluginUtil.isSaveIgnoreIsvId(propName)){
            //注意值变true但是没有取消保存就是已经true了。
            if(!"false".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))){
                this.getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }
        }else{
            this.getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }

        //当前端用户改了appid或者编码的时候 就重新构造url
        if (KEY_APPID.equals(propName)) {
            this.updateUrlFormat();
        }else if (NUMBER.equals(propName)) {
            //检查编码合法性
            if(ApiPluginUtil.validateNumberAndUrlFormat(null, this)){
                this.updateUrlFormat();
            }

        } else if (HTTPMETHOD.equals(propName)) {
            //如果是get请求 则隐藏WEBSERVICE_LAB的列
            if(null!=getModel().getValue(HTTPMETHOD)){
                String httpmethod = getModel().getValue(HTTPMETHOD).toString();
                // Switching to method "0" removes all request rows as well as hiding the
                // webservice parts. That matches initParamType, which then drops STRUCT and ANY
                // from the request types.
                if(httpmethod.equals("0")){
                    getView().setVisible(Boolean.FALSE,WEBSERVICE_LAB,ADDCHILDENTRY);
                    //如果请求类型是get，要清空body的entrys
                    getModel().deleteEntryData(BODYENTRYENTITY);
                }else{
                    getView().setVisible(Boolean.TRUE,WEBSERVICE_LAB,ADDCHILDENTRY);
                }
            }
            initParamType("paramtype", DataType.getScriptDataType());
            //入参为body时,获取param可填,设置入参idea参数说明默认值
            ApiPluginUtil.bodyOrQueryTabVisible(getView());
            this.updateUrlFormat();
        } else if (PARAMTYPE.equals(propName) || RESPPARAMTYPE.equals(propName)) {
            // A new type puts that type's default example on the current row. An empty type leaves
            // the example unchanged.
            ChangeData changeData = e.getChangeSet()[0];
            String type = DataUtil.s(changeData.getNewValue());
            if (StringUtils.isNotEmpty(type)) {
                this.getModel().setValue(PARAMTYPE.equals(propName) ? EXAMPLE : RESPEXAMPLE, setDefaultValue(type, null));
            }
        } else if ((EXAMPLE.equals(propName) || RESPEXAMPLE.equals(propName))) {
            //校验编码是否包含中文
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if(kd.bos.util.StringUtils.isEmpty(newValue)){
                return;
            }

            // The example is checked against the type in the same row; the request and response
            // grids each use their own type column.
            String dataTypeName=EXAMPLE.equals(propName)?PARAMTYPE:RESPPARAMTYPE;
            String dataType = changeData.getDataEntity().getString(dataTypeName);
            if(StringUtils.isNotEmpty(dataType)){
                DataType type=DataType.getByType(dataType);
                try {
                    ApiPluginUtil.validatorMutiLang(changeData,propName,type);
                }catch(Exception e1){
                    // On a failed check, the example is cleared and the tip shows the type's
                    // default value as JSON.
                    String defaultValueStr = JSON.toJSONString(type.defaultValue(),  SerializerFeature.WriteDateUseDateFormat);
                    this.getModel().setValue(propName,null,changeData.getRowIndex());
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("编码不能包含中文，请重新输入。%s","OpenApiScriptApiFormPlugin_3",BOS_OPEN_FORMPLUGIN),defaultValueStr));
                }
            }
        } else if (PARAMNAME.equals(propName)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            // Duplicate and pattern checks run against the current body row; a duplicate under the
            // same parent is cleared.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("bodyentryentity");
            if (null != newValue) {
                this.checkRepName(BODYENTRYENTITY, PARAMNAME, newValue, rowIndex);
                this.matchesName(newValue);
            }
        } else if (RESPPARAMNAME.equals(propName)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            int rowIndex = this.getModel().getEntryCurrentRowIndex("respentryentity");
            if (null != newValue) {
                this.checkRepName(RESPENTRYENTITY, RESPPARAMNAME, newValue, rowIndex);
                // matchesName only shows an error; an invalid name stays in the grid until
                // matchesAllName blocks the save.
                this.matchesName(newValue);
            }
        } else if (KEY_RES_REF.equals(propName)) {
            if (null != getModel().getValue(KEY_RES_REF)) {
                DynamicObject ref = (DynamicObject) getModel().getValue(KEY_RES_REF);
                // The alias is derived from the referenced API number, with '/' turned into '_'.
                // For example, "fi/getx" becomes "fi_getx", which can satisfy RES_ALIAS_RULE.
                this.getModel().setValue(KEY_RES_ALIAS, ref.getString("number").replace('/', '_'));
            } else {
                // Clearing the reference also clears the alias, which fires this method again for
                // the alias field.
                this.getModel().setValue(KEY_RES_ALIAS, "");
            }

        } else if (KEY_RES_ALIAS.equals(propName)) {
            String resAlias=(String) getModel().getValue(KEY_RES_ALIAS);
            // A blank alias is not flagged here, but matchesAllName rejects it at save time.
            if(StringUtils.isNotBlank(resAlias) && !resAlias.matches(RES_ALIAS_RULE)){
                this.getView().showErrorNotification(ResManager.loadKDString("“别名”不符合规则（不能以数字开头，只能包含字母、数字、下划线）。","OpenApiScriptApiFormPlugin_4",BOS_OPEN_FORMPLUGIN));
            }

            int rowIndex = getModel().getEntryCurrentRowIndex(RESOURCEENTITY);
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if(null != newValue){
                // Aliases must be unique across the whole resource grid; unlike checkRepName, the
                // parent is not considered.
                this.checkRepAlias(RESOURCEENTITY,KEY_RES_ALIAS,newValue,rowIndex);
            }
        } else if(HEADERNAME.equals(propName)) {
            // 根据所选头名称改变Hidden值
            String newValue = DataUtil.s(e.getChangeSet()[0].getNewValue());
            ApiPluginUtil.dealHeaderWhenChanged(this.getModel(),this.getView(),newValue);
        }else if ("cosmicver".equals(propName)) {
            // 魔方版本格式校验
            try{
                // A malformed version only shows an error here; the save-time check in
                // beforeDoOperation cancels the save.
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()),getView());
            }catch (Exception ex){
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if ("ispathvariable".equals(propName)) {
            // The cast needs a non-null boolean value. An invalid path variable shows a tip but
            // the url is still rebuilt.
            if (( boolean )getModel().getValue("ispathvariable")) {
                try{
                    //判断路径变量是否合法
                    PathvariablePluginUtil.checkPvButInvalid(getModel());
                }catch(Exception ex){
                    this.getView().showTipNotification(ex.getMessage());
                }
            }
            //更新urlformat
            this.updateUrlFormat();
        } else if("headerdefaultvalue".equals(propName)) {
            // ApiPluginUtil.validatorHeaders checks the headers again whenever a default value
            // changes.
            ApiPluginUtil.validatorHeaders(getModel(), getView());
        }
    }
    /**
     * Fills a type drop-down from the script data types. It needs a non-null httpmethod, because
     * toString is called on it. For method "0" in the request column, STRUCT and ANY are left out,
     * since that case allows no nested rows.
     */
    private void initParamType(String controlName, EnumSet<DataType> excludes) {

        ComboEdit combo = this.getView().getControl(controlName);
        EnumSet<DataType> dataTypes = DataType.getScriptDataType();
        List<ComboItem> items = new ArrayList<ComboItem>(dataTypes.size());
        //如果是get请求 则去掉请求参数中struct和any类型的项
        String httpmethod = getModel().getValue(HTTPMETHOD).toString();
        for (DataType dataType : dataTypes) {
            if(httpmethod.equals("0") && controlName.equals(PARAMTYPE) &&(dataType.type().equals(DataType.STRUCT.type()) || dataType.type().equals(DataType.ANY.type()))){
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(dataType.type());
            // The caption is the type code itself, so users see the same text that is stored.
            item.setCaption(new LocaleString(dataType.type()));
            items.add(item);
        }
        combo.setComboItems(items);
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Testing needs a saved, enabled record. Each failed check shows a tip and cancels, and
        // createTest3rdApp is then called with the same event.
        if (BTN_TESTAPI.equals(key)) {
            //检查创建3rd应用，关联到该API
            Long pk = (Long) this.getModel().getDataEntity().getPkValue();
            if (pk <= 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存API。", "OpenApiScriptApiFormPlugin_5", BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
            }
            String enable = getModel().getDataEntity().getString(STATUS);
            if (ApiStatus.DISABLE.getCode().equals(enable)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用状态无法测试。", "OpenApiScriptApiFormPlugin_6", BOS_OPEN_FORMPLUGIN));
                evt.setCancel(true);
            }
            ApiPluginUtil.createTest3rdApp(evt,this);
        }else if("bar_save".equals(key)){
            //确认保存
            ApiPluginUtil.confirmBeforeSave(getView(),evt);
        }
    }

    /**
     * Rebuilds the url format from the async flag, isv, app number, number and path variables. It
     * calls toString on the isvid value, so that value must not be null. Example: isvid "abc", app
     * "fi", number "getx", not async gives "/v2/abc/fi/getx".
     */
    private void updateUrlFormat() {
        //更新url
        String isvId = ISVServiceHelper.getISVInfo().getId();
        String[] urlFormatClone = urlformatArr.clone();
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue(KEY_APPID);
        String appId = null;
        if (bizApp != null) {
            appId = bizApp.getString(KEY_NUMBER);
        }
        String isasync = (String) this.getModel().getValue("isasync");
        if (AsyncTypeEnum.ASYNC.getValue().equals(isasync)) {
            urlFormatClone[0] = urlFormatClone[0] + "/async";
        }
        String serviceName = (String) this.getModel().getValue(NUMBER);
        String modelIsvid=this.getModel().getValue(KEY_ISVID).toString();

        //处理isv大小写不一样的问题
        if( (StringUtil.isEmpty(isvId)&& StringUtil.isEmpty(modelIsvid)) || (StringUtil.isNotEmpty(isvId)&& StringUtil.isEmpty(modelIsvid)) ){
            if (!ISV_KINGDEE.equalsIgnoreCase(isvId)) {
                urlFormatClone[1] = "/" + isvId;
            }
        }else if( (StringUtil.isEmpty(isvId)&& StringUtil.isNotEmpty(modelIsvid)) || (StringUtil.isNotEmpty(isvId) && StringUtil.isNotEmpty(modelIsvid)) ){
            if (!ISV_KINGDEE.equalsIgnoreCase(modelIsvid)){
                urlFormatClone[1] = "/" + modelIsvid;
            }
        }

        // Without an app or a number the "/{appId}" or "/{servicename}" placeholder stays in the
        // url.
        if (StringUtil.isNotEmpty(appId)) {
            urlFormatClone[2] = "/" + appId;
        }
        if (StringUtil.isNotEmpty(serviceName)) {
            urlFormatClone[3] = "/" + serviceName;
        }
        String urlFormat = String.join("", urlFormatClone);
        // 若存在路径变量，展示给用户的url，将路径变量展示给用户
        urlFormat = PathvariablePluginUtil.splicePathVariable(urlFormat,this.getModel());
        this.getModel().setValue(KEY_URLFORMAT, urlFormat);

    }

    private void saveApiOperation(BeforeDoOperationEventArgs evt) {
        //检查编码合法性
        ApiPluginUtil.validateNumberAndUrlFormat(evt,this);
    }

    private void setScriptInHiddenParam() {
        CodeEdit preEdit = this.getView().getControl(PRE_SCRIPT_CODE);

        // Only a non-null editor text is copied, so a null text leaves the stored pre-script as it
        // was.
        String preCode = preEdit.getText();

        if (preCode != null) {
            this.getModel().setValue(PRESCRIPT_TAG, preCode);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Narrows the API list for the resource reference. It leaves out APIs with status "D",
        // keeps only version "2", and for a saved record leaves out the record itself and APIs
        // that already reference it.
        if (event.getProperty().getName().equals("res_ref")) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter qFilter = new QFilter("status","!=","D").and(new QFilter("version","=","2"));
            Object pk = getModel().getDataEntity().getPkValue();
            // 只有已保存的scriptapi单据才需要加该过滤条件
            if (null != pk && (long) pk > 0) {
                // 不能勾选自身
                QFilter qFilter1 = new QFilter("id", "!=", pk);
                qFilter = qFilter.and(qFilter1);

                //不能勾选勾选了自己的api
                DynamicObjectCollection collection = QueryServiceHelper.query(OPENAPI_SCRIPTAPI, "id", new QFilter("resourceentity.res_ref.Id", "=", pk).toArray());
                if (collection.size() > 0) {
                    List<Long> ids = collection.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
                    qFilter.and(new QFilter("id", "not in", ids));
                }
            }
            //不能勾选同一个单据体已经勾选了的api
            DynamicObjectCollection resources = getModel().getEntryEntity(RESOURCEENTITY);
            if (resources.size() > 0) {
                // Rows with no reference read as id 0 and are skipped; the rest are excluded so
                // one API is not referenced twice in the grid.
                List<Long> refIds = resources.stream().map(it -> it.getLong("res_ref.Id")).filter(it -> !it.equals(0L)).collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(refIds)) {
                    qFilter.and(new QFilter("Id", "not in", refIds));
                }
            }
            //按所选列表限定api服务类型
            if (showParameter.getBillFormId().equals(ApiServiceType.OPERATION.getEntityName())) {
                qFilter.and(new QFilter("apiservicetype", "=", "0"));
                showParameter.getListFilterParameter().getQFilters().add(qFilter);

            } else {
                // Other lists are shown with the generic F7 list form, filtered to service type
                // "3" for script or "2" for custom, and then pointed at the operation entity.
                showParameter.setFormId("bos_listf7");
                if (showParameter.getBillFormId().equals(ApiServiceType.SCRIPT.getEntityName())) {
                    qFilter.and(new QFilter("apiservicetype", "=", "3"));
                } else if (showParameter.getBillFormId().equals(ApiServiceType.CUSTOM.getEntityName())) {
                    qFilter.and(new QFilter("apiservicetype", "=", "2"));
                }
                showParameter.setBillFormId(ApiServiceType.OPERATION.getEntityName());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                // When the F7 was opened by a click, the default opening is cancelled and the form
                // opened here is used instead, with the rewritten parameters.
                if (event.getSourceMethod().equals("click")) {
                    event.setCancel(true);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //判断当前form是否是从列表直接打开的
        String parentFormId = "";
        // Only when the parent is the API list is a refresh decision sent back: "norefresh" for an
        // unsaved record (key 0), otherwise "refresh".
        if (null != this.getView().getParentView()) {
            parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        }
        if (parentFormId.equals("openapi_apilist_tmp")) {
            //id=0表示保存时没有ID，为新增未保存。直接关闭页面需要返回
            if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                this.getView().returnDataToParent("norefresh");
            } else {
                this.getView().returnDataToParent("refresh");
            }
        }
        // Turns off the unsaved-changes check on close.
        e.setCheckDataChange(false);

    }

    private void setScriptCode() {
        CodeEdit preEdit = this.getView().getControl(PRE_SCRIPT_CODE);
        // A null stored script leaves the editor as it is.
        Object preCode = this.getModel().getValue(PRESCRIPT_TAG);

        if (preCode != null) {
            preEdit.setText(preCode.toString());
        }
    }

    private void buildScriptTree(TreeView tv, DynamicObjectCollection collection) {
        // The tree is rebuilt from scratch each time, so repeated loads do not add duplicate
        // nodes.
        tv.deleteAllNodes();

        // TreeNodeUtil builds the sort-root node and groups the scripts, and addScriptIntoTree
        // places each group under the root.
        TreeNode root = TreeNodeUtil.buildScriptSortTree();
        Map<String, List<DynamicObject>> allScript = TreeNodeUtil.getAllScript(collection);
        TreeNodeUtil.addScriptIntoTree(root, allScript);
        tv.addNode(root);
        // Refreshes the view so the rebuilt tree is sent to the client.
        this.getView().updateView();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Control control = (Control) e.getSource();
        if (null != e.getNodeId() && !"".equals(e.getNodeId().toString())) {
            // Only node ids containing "leaf" are scripts. The "leaf_" prefix is stripped and the
            // rest must parse as a Long, otherwise Long.valueOf throws.
            if (e.getNodeId().toString().contains("leaf")) {
                String id = e.getNodeId().toString().replace("leaf_", "");

                QFilter[] qFilters = QFilterUtil.builder().put("id", "=", Long.valueOf(id)).build();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("openapi_script", "Id,script_code_tag", qFilters);

                if (control.getKey().equals(PRE_TREE_VIEW)) {
                    CodeEdit preEdit = this.getView().getControl(PRE_SCRIPT_CODE);
                    // When the editor has no text yet, the saved pre-script is used, so appending
                    // does not drop the stored code.
                    String value = (this.getModel().getValue(PRESCRIPT_TAG) != null) ? this.getModel().getValue(PRESCRIPT_TAG).toString() : "";
                    String code = preEdit.getText() == null ? value : preEdit.getText();
                    // Existing code is followed by a newline. Example: editor "a=1" and script
                    // "b=2" give "a=1\nb=2"; an empty editor gives just "b=2".
                    if (!"".equals(code)) {
                        code += '\n';
                    }
                    preEdit.setText(code + dynamicObject.getString(SCRIPT_CODE_TAG));
                }
            }
        }

    }


    private void buildPreScriptTree() {
        // Loads all stored scripts through TreeNodeUtil and shows them in the pre-script tree;
        // used on create, load and copy.
        TreeView preTree = this.getView().getControl(PRE_TREE_VIEW);

        DynamicObjectCollection collection = TreeNodeUtil.getAllScript();

        this.buildScriptTree(preTree, collection);
    }

    /**
     * Turns an imported JSON map into request rows, one per key, depth first. Keys become both
     * name and description; pid links a child to its parent row, and a row gets level + 1.
     */
    private void transMapToBodyRows(Map<String, Object> reMap, long pid, int level) {
        for (Map.Entry<String, Object> entry : reMap.entrySet()) {
            DynamicObjectType type = this.getModel().getEntryEntity(BODYENTRYENTITY).getDynamicObjectType();
            DynamicObject row = new DynamicObject(type);
            // Top-level rows are called with pid 0 and get no parent id.
            if (pid > 0L) {
                row.set(PID, pid);
            }
            row.set(PARAMNAME, entry.getKey());
            row.set(BODYPARAMDES, entry.getKey());
            // The GET flag is passed as the child flag, so a nested object under method "0" throws
            // in transValueToType and closedCallBack shows the error.
            boolean isGet = this.getModel().getValue(HTTPMETHOD).equals("0");
            Map<String, Object> typeInfo = transValueToType(entry.getValue(),isGet);
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                row.set(EXAMPLE, "-");
            } else if (typeInfo.get(PARAM_TYPE).equals(DataType.STRING.type())) {
                row.set(EXAMPLE,  "\"" + entry.getValue() + "\"");
            } else {
                row.set(EXAMPLE, entry.getValue());
            }
            row.set(PARAMTYPE, typeInfo.get(PARAM_TYPE));
            // createNewEntryRow returns the row index that the setValue calls below use.
            int rowIndex = this.getModel().createNewEntryRow(BODYENTRYENTITY, row);
            this.getModel().setValue(REQMULVALUE, typeInfo.get(KEY_ISMUL), rowIndex);
            this.getModel().setValue(BODY_LEVEL, level + 1, rowIndex);
            LocaleString bodyParamdes = MulLangUtil.getLocaleStringBySingle(entry.getKey());
            // After the row exists, the example is replaced by a locale string: "-" for STRUCT, or
            // else the value as JSON written by Jackson. Example: the string abc becomes "\"abc\""
            // and the number 5 becomes "5".
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                LocaleString localeStringExample = new LocaleString();
                localeStringExample.setLocaleValue("-");
                this.getModel().setValue(EXAMPLE, localeStringExample, rowIndex);
            } else {
                LocaleString example = MulLangUtil.getLocaleStringBySingle(JacksonUtil.writeValueAsString(entry.getValue()));
                this.getModel().setValue(EXAMPLE, example, rowIndex);
            }
            this.getModel().setValue(BODYPARAMDES, bodyParamdes, rowIndex);
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                // A list typed as STRUCT got that type from its first element, which is therefore
                // a map; only that first element's keys become child rows.
                if (entry.getValue() instanceof List) {
                    this.transMapToBodyRows((Map) ((List) entry.getValue()).get(0), (Long) row.getPkValue(), row.getInt(BODY_LEVEL));
                } else {
                    this.transMapToBodyRows((Map) entry.getValue(), (Long) row.getPkValue(), row.getInt(BODY_LEVEL));
                }
            }
        }
    }

    /**
     * Builds response rows the same way as transMapToBodyRows, but nested objects are always
     * allowed, because the child flag is false.
     */
    private void transMapToRespRows(Map<String, Object> reMap, long pid, int level) {
        for (Map.Entry<String, Object> entry : reMap.entrySet()) {
            DynamicObjectType type = this.getModel().getEntryEntity(RESPENTRYENTITY).getDynamicObjectType();
            DynamicObject row = new DynamicObject(type);
            if (pid > 0L) {
                row.set(PID, pid);
            }
            row.set(RESPPARAMNAME, entry.getKey());
            row.set(RESPDES, entry.getKey());
            Map<String, Object> typeInfo = transValueToType(entry.getValue(),false);
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                // A STRUCT row first gets "{}"; the locale-string step below then sets its example
                // to "-", as for request rows.
                row.set(RESPEXAMPLE, "{}");
            } else if (typeInfo.get(PARAM_TYPE).equals(DataType.STRING.type())) {
                row.set(RESPEXAMPLE, "\"" + entry.getValue() + "\"");
            } else {
                row.set(RESPEXAMPLE, entry.getValue());
            }
            row.set(RESPPARAMTYPE, typeInfo.get(PARAM_TYPE));
            int rowIndex = this.getModel().createNewEntryRow(RESPENTRYENTITY, row);
            this.getModel().setValue(RESPMULVALUE, typeInfo.get(KEY_ISMUL), rowIndex);
            this.getModel().setValue(RESP_LEVEL, level + 1, rowIndex);
            LocaleString respdes = MulLangUtil.getLocaleStringBySingle(entry.getKey());
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                LocaleString localeStringExample = new LocaleString();
                localeStringExample.setLocaleValue("-");
                this.getModel().setValue(RESPEXAMPLE, localeStringExample, rowIndex);
            } else {
                LocaleString example = MulLangUtil.getLocaleStringBySingle(JacksonUtil.writeValueAsString(entry.getValue()));
                this.getModel().setValue(RESPEXAMPLE, example, rowIndex);
            }
            this.getModel().setValue(RESPDES, respdes, rowIndex);
            if (typeInfo.get(PARAM_TYPE).equals(DataType.STRUCT.type())) {
                if (entry.getValue() instanceof List) {
                    this.transMapToRespRows((Map) ((List) entry.getValue()).get(0), (Long) row.getPkValue(), row.getInt(RESP_LEVEL));
                } else {
                    this.transMapToRespRows((Map) entry.getValue(), (Long) row.getPkValue(), row.getInt(RESP_LEVEL));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> transValueToType(Object value,boolean child) {
        // Works out the data type and multi-value flag of a JSON value. The strings "true" and
        // "false" count as BOOLEAN, other strings as STRING, Integer as INTEGER and Boolean as
        // BOOLEAN. A map is STRUCT, or throws when child is true. A list takes its first element's
        // type and is multi-value; an empty list is ANY.
        Map<String, Object> re = new HashMap<>(2);
        if (value instanceof String) {
            if (value.equals("false") || value.equals("true")) {
                re.put(PARAM_TYPE, DataType.BOOLEAN.type());
                re.put(KEY_ISMUL, false);
                return re;
            }
            re.put(PARAM_TYPE, DataType.STRING.type());
            re.put(KEY_ISMUL, false);
            return re;
        } else if (value instanceof Integer) {
            re.put(PARAM_TYPE, DataType.INTEGER.type());
            re.put(KEY_ISMUL, false);
            return re;
        } else if (value instanceof Boolean) {
            re.put(PARAM_TYPE, DataType.BOOLEAN.type());
            re.put(KEY_ISMUL, false);
            return re;
        } else if (value instanceof Map) {
            if(child){
                throw new KDBizException(ResManager.loadKDString("GET请求不允许有子行。", "OpenApiScriptApiFormPlugin_10", BOS_OPEN_FORMPLUGIN));
            }
            re.put(PARAM_TYPE, DataType.STRUCT.type());
            re.put(KEY_ISMUL, false);
            return re;
        } else if (value instanceof List) {
            if(((List<?>) value).size()<=0) {
                re.put(PARAM_TYPE,DataType.ANY.type());
            }else{
                // Only the first element decides a list's type. Example: [{"a":1}] gives STRUCT
                // with isMul true, and the nested result's own isMul is ignored.
                Map<String,Object> firstType=transValueToType(((List<?>) value).get(0),child);
                re.put(PARAM_TYPE,firstType.get(PARAM_TYPE));
            }

            re.put(KEY_ISMUL, true);
            return re;
        }

        // Any other class, such as Double or Long, falls to ANY and is not multi-value.
        re.put(PARAM_TYPE, DataType.ANY.type());
        re.put(KEY_ISMUL, false);
        return re;
    }

    private void checkRepName(String entryKey, String fieldKey, String value, int rowIndex) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < collection.size(); i++) {
            // A name counts as a duplicate only if the other row has the same parent id. The first
            // match clears the value in the current row and reports that row's seq.
            if (rowIndex != i && null != value && collection.get(i).getString(fieldKey).equals(value) && this.getModel().getEntryRowEntity(entryKey, rowIndex).getString(PID).equals(collection.get(i).getString(PID))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("重复参数名称 行号:%s,请修改。", "OpenApiScriptApiFormPlugin_11", BOS_OPEN_FORMPLUGIN), collection.get(i).getInt("seq")));
                this.getModel().setValue(fieldKey, null, rowIndex);
                break;
            }
        }
    }

    /**
     * Same search as checkRepName but across the whole grid, with no parent-id test, because
     * aliases must be unique in the grid.
     */
    private void checkRepAlias(String entryKey, String fieldKey, String value, int rowIndex) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < collection.size(); i++) {
            if (rowIndex != i && null != value && collection.get(i).getString(fieldKey).equals(value)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("重复别名 行号:%s,请修改。", "OpenApiScriptApiFormPlugin_23", BOS_OPEN_FORMPLUGIN), collection.get(i).getInt("seq")));
                this.getModel().setValue(fieldKey, null, rowIndex);
                break;
            }
        }
    }

    /**
     * Shows an error for a non-blank name that breaks RES_ALIAS_RULE but leaves the value in
     * place; blank names pass here.
     */
    private void matchesName(String name) {
        if (StringUtils.isNotBlank(name)) {
            if (!name.matches(RES_ALIAS_RULE)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”不符合规则（不能以数字开头，只能包含字母、数字、下划线）。", "OpenApiScriptApiFormPlugin_12", BOS_OPEN_FORMPLUGIN), name));
            }
        }
    }

    /**
     * Save-time check of every request name, response name and resource alias against
     * RES_ALIAS_RULE. It throws on the first failing row, and beforeDoOperation turns that into a
     * cancelled save. An empty name does not match, so a row left without a name blocks the save.
     */
    private void matchesAllName() {
        DynamicObjectCollection bodys = this.getModel().getEntryEntity(BODYENTRYENTITY);
        for (DynamicObject body : bodys) {
            if (!body.getString(PARAMNAME).matches(RES_ALIAS_RULE)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“请求体单据体”第“%s”行，“参数名称”只能以字母开头，包含字母、数字、下划线。", "Open", "bos-form-business"), body.getInt("seq")));
            }
        }
        DynamicObjectCollection resps = this.getModel().getEntryEntity(RESPENTRYENTITY);
        for (DynamicObject resp : resps) {
            if (!resp.getString(RESPPARAMNAME).matches(RES_ALIAS_RULE)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“返回参数单据体”第“%s”行，“参数名称”只能以字母开头，包含字母、数字、下划线。", "Open", "bos-form-business"), resp.getInt("seq")));
            }
        }
        // Resource aliases are checked the same way, so an empty alias also stops the save.
        DynamicObjectCollection resos = this.getModel().getEntryEntity(RESOURCEENTITY);
        for (DynamicObject reso : resos) {
            if (!reso.getString(KEY_RES_ALIAS).matches(RES_ALIAS_RULE)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“引用资源单据体”第“%s”行，“别名”只能以字母开头，包含字母、数字、下划线。", "Open", "bos-form-business"), reso.getInt("seq")));
            }
        }
    }

    private String getAppId() {
        // Returns the app number used for the plugin check. With no app, it throws
        // OpenApiException with Data_Invalid; beforeDoOperation catches it and cancels the save.
        DynamicObject bizApp = (DynamicObject) getModel().getValue("appid");
        if(bizApp==null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("请选择所属应用!","OpenApiScriptApiFormPlugin_24",BOS_OPEN_FORMPLUGIN));
        }
        return bizApp.getString("number");
    }


    /**
     * The listener is registered on the request grid in registerListener, but single and double
     * clicks do nothing.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }


    /**
     * Deleting request rows can change the path variables that splicePathVariable adds, so the url
     * is rebuilt; deleting response rows does not affect the url.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if (BODYENTRYENTITY.equals(name)) {
            this.updateUrlFormat();
        }
    }
}

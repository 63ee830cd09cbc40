/*
 * Drives the `openapi_customapi` form through its plug-in in a test view over an in-memory store.
 * Each test sets fields, clicks buttons and answers dialogs as a user would, then checks field
 * values, entry rows, control state, notifications, confirms, opened forms and operations. Every
 * test starts from the three seed records (app, group and category). Most build on `queryApi`, a
 * new unsaved API over `demo.DemoApiController.query`, or on `saved`, which also presses save. The
 * helpers at the end turn model values and the view's recorded lists into plain strings and lists
 * for the assertions.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.form.FormTestSupport;
import kd.bos.orm.MemoryStore;

/** The custom API form openapi_customapi: each job, then the rules the jobs rest on. */
public class OpenApiCustomApiFormPluginTest extends FormTestSupport {
    /**
     * Id of the seeded app record; pages pass it as appid, and the plug-in manager is expected to
     * receive it as bizappid.
     */
    private static final String APP = "W3NF+MX967M";
    /**
     * Address expected for queryorders under demoapp, and also the key of the access-control
     * entries that the save and publish tests seed and expect cleared.
     */
    private static final String URL = "/v2/demoapp/queryorders";

    @Before
    public void seed() {
        data("bos_devportal_bizapp", "{\"id\": \"W3NF+MX967M\", \"number\": \"demoapp\", \"name\": \"Demo app\"}");
        data("open_customgroup", "{\"id\": 7, \"number\": \"demogroup\"}");
        data("openapi_customsort", "{\"id\": 1001, \"number\": \"demosort\"}");
    }

    /**
     * Page parameters seed a new API. isasync with `isv.id` demoisv expects the
     * `/v2/async/demoisv/demoapp/{servicename}` address. isUpgrade carries name and httpmethod
     * over. cusid and groupId resolve to the seeded category and group. Anonymous-login support
     * makes allowguest visible. Three default header rows are added.
     */
    @Test
    public void newApiFromPageParameters() {
        prop("isv.id", "demoisv");
        prop("login_api_support_anonymous", "true");
        FormView v = newApi("apiservicetype", "2", "isasync", "true", "appid", APP, "cusid", "1001", "groupId", "demogroup",
                "isUpgrade", "true", "name", "Upgraded", "httpmethod", "0");
        assertEquals("自定义API", v.getFormShowParameter().getCaption());
        assertEquals("demoisv", s(v, "isvid"));
        assertEquals("autoscan", s(v, "apideftype"));
        assertEquals(Arrays.asList("autoscan", "manual"), combo(v, "apideftype"));
        assertEquals("/v2/async/demoisv/demoapp/{servicename}", s(v, "urlformat"));
        assertEquals("Upgraded", s(v, "name"));
        assertEquals("0", s(v, "httpmethod"));
        assertEquals("demosort", s(v, "customsort.number"));
        assertEquals("demogroup", s(v, "group.number"));
        assertEquals(Arrays.asList("Content-Type", "accessToken", "Idempotency-Key"), col(v, "headerentryentity", "headername"));
        assertEquals("5.0.002", s(v, "cosmicver"));
        assertEquals(Boolean.TRUE, v.getVisible().get("allowguest"));
        assertEquals(Boolean.FALSE, v.getEnabled().get("number"));
    }

    /**
     * A stored record whose methodname gone is not a method of the class opens with get and query
     * offered but no method chosen. Its key fields are disabled, its hiddenplugin ext row is
     * copied into the field, sync is hidden, and the three default headers are present.
     */
    @Test
    public void openSavedApi() {
        data("openapi_customapi", "{\"id\": 2001, \"number\": \"oldapi\", \"appid\": \"W3NF+MX967M\", \"classname\": \"demo.DemoApiController\","
                + " \"methodname\": \"gone\", \"apideftype\": \"manual\", \"extentity\": [{\"ext_key\": \"hiddenplugin\", \"ext_value\": \"p.X\"}]}");
        FormView v = form("openapi_customapi", new OpenApiCustomApiFormPlugin());
        v.openLoad(2001L);
        assertEquals(Arrays.asList("get", "query"), combo(v, "methodname"));
        assertNull(val(v, "methodname"));
        for (String key : new String[]{"number", "appid", "classname", "methodname", "httpmethod"}) {
            assertEquals(key, Boolean.FALSE, v.getEnabled().get(key));
        }
        assertEquals("p.X", s(v, "hiddenplugin"));
        assertEquals(Boolean.FALSE, v.getVisible().get("sync"));
        assertEquals(3, col(v, "headerentryentity", "headername").size());
    }

    /**
     * Copying expects a new record (pk 0) rewritten for ISV demoisv and isasync. The number stays,
     * the address takes the async form, and body, header and error-code rows come along, the
     * headers including the class's x-trace-id. isNew in the page cache marks the copy as unsaved.
     */
    @Test
    public void copyApi() {
        Object pk = saved().getModel().getDataEntity().getPkValue();
        prop("isv.id", "demoisv");
        FormView v = form("openapi_customapi", new OpenApiCustomApiFormPlugin(), "isasync", "true");
        v.openCopy(pk);
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());
        assertEquals("demoisv", s(v, "isvid"));
        assertEquals("queryorders", s(v, "number"));
        assertEquals("/v2/async/demoisv/demoapp/queryorders", s(v, "urlformat"));
        assertEquals(4, col(v, "bodyentryentity", "paramname").size());
        assertEquals(Arrays.asList("Content-Type", "accessToken", "Idempotency-Key", "x-trace-id"), col(v, "headerentryentity", "headername"));
        assertEquals(Collections.singletonList("order.none"), col(v, "errorcodeentity", "errorcode"));
        assertEquals(Boolean.FALSE, v.getEnabled().get("number"));
        assertEquals("true", v.getPageCache().get("isNew"));
    }

    /**
     * Choosing class and method fills the namespace, number, httpmethod, name, address, WebService
     * input and output names, the body and response trees, and the extra header and error code.
     */
    @Test
    public void annotatedApiClass() {
        FormView v = queryApi();
        assertEquals(Arrays.asList("get", "query"), combo(v, "methodname"));
        assertEquals("http://demoapp.openapi/DemoApiController", s(v, "namespace"));
        assertEquals("queryorders", s(v, "number"));
        assertEquals("1", s(v, "httpmethod"));
        assertEquals("Query orders", s(v, "name"));
        assertEquals(URL, s(v, "urlformat"));
        assertEquals("query", s(v, "wsinputparam"));
        assertEquals("queryResponse", s(v, "wsoutputparam"));
        assertEquals(Arrays.asList("query", "numbers", "customer", "name"), col(v, "bodyentryentity", "paramname"));
        // `body_level` gives depth: query is level 1, numbers and customer are its children at
        // level 2, and name sits under customer at level 3.
        assertEquals(Arrays.asList("1", "2", "2", "3"), col(v, "bodyentryentity", "body_level"));
        List<DynamicObject> body = v.getModel().getEntryEntity("bodyentryentity");
        // pid holds the parent row's primary key value, linking child to parent.
        assertEquals(body.get(0).getPkValue(), body.get(1).get("pid"));
        assertEquals(body.get(2).getPkValue(), body.get(3).get("pid"));
        assertEquals(Arrays.asList("data", "number", "customer", "qty"), col(v, "respentryentity", "respparamname"));
        assertEquals("x-trace-id", col(v, "headerentryentity", "headername").get(3));
        assertEquals(Collections.singletonList("order.none"), col(v, "errorcodeentity", "errorcode"));
    }

    /**
     * A class listed in `mservice.classes` is expected as plugin type 1 with httpmethod editable.
     * The number joins the simple class name and the method, giving `DemoService/order`, under
     * `/v2/demoapp/`. The response gets four level-1 envelope fields with the data fields at level
     * 2.
     */
    @Test
    public void microserviceClass() {
        prop("mservice.classes", "demo.DemoService");
        FormView v = newApi("apiservicetype", "2", "appid", APP);
        set(v, "classname", "demo.DemoService");
        assertEquals(Arrays.asList("hello", "order"), combo(v, "methodname"));
        assertEquals("1", s(v, "plugintype"));
        set(v, "methodname", "order");
        assertEquals(Boolean.TRUE, v.getEnabled().get("httpmethod"));
        assertEquals("DemoService/order", s(v, "number"));
        assertEquals("/v2/demoapp/DemoService/order", s(v, "urlformat"));
        assertEquals(Arrays.asList("number", "qty"), col(v, "bodyentryentity", "paramname"));
        assertEquals(Arrays.asList("String", "Integer"), col(v, "bodyentryentity", "paramtype"));
        assertEquals(Arrays.asList("status", "errorCode", "message", "data", "number", "customer", "qty"), col(v, "respentryentity", "respparamname"));
        assertEquals(Arrays.asList("1", "1", "1", "1", "2", "2", "2"), col(v, "respentryentity", "resp_level"));
    }

    /**
     * Each rejected edit is read back from the last notification: Chinese or a space in the
     * number, a duplicate header, a default value for accessToken, and the two-part version 5.0.
     * httpmethod 0 relabels the body tab for query parameters, and 1 restores it.
     */
    @Test
    public void editChecks() {
        FormView v = queryApi();
        set(v, "number", "查询");
        assertEquals("error: API编码不能包含中文，请重新输入。", last(v.getNotifications()));
        set(v, "number", "query orders");
        assertEquals("error: 编码不能包含空格，请重新输入。", last(v.getNotifications()));
        set(v, "httpmethod", "0");
        assertEquals("Query参数", ((TabPage) v.getControl("bodytab")).getText());
        set(v, "httpmethod", "1");
        assertEquals("请求体", ((TabPage) v.getControl("bodytab")).getText());
        v.invokeOperation("newheaderentry");
        set(v, "headername", "x-trace-id");
        // The fifth row is the one added by newheaderentry; since x-trace-id is already the
        // fourth, its name is cleared.
        assertEquals("", col(v, "headerentryentity", "headername").get(4));
        assertEquals("tip: x-trace-id 参数已存在", last(v.getNotifications()));
        // Row index 1 is accessToken, in the default order Content-Type, accessToken,
        // Idempotency-Key.
        v.userSetValue("headerdefaultvalue", "abc", 1);
        assertEquals("", col(v, "headerentryentity", "headerdefaultvalue").get(1));
        assertEquals("tip: accessToken不支持设置默认值。", last(v.getNotifications()));
        set(v, "cosmicver", "5.0");
        assertEquals("error: 适用版本号格式错误, 正确格式参考: 5.0.002。", last(v.getNotifications()));
        set(v, "allowguest", true);
        assertTrue(last(v.getNotifications()).startsWith("tip: 启用匿名后"));
        set(v, "isonlythirdappauth", true);
        assertEquals(false, val(v, "allowguest"));
        set(v, "allowguest", true);
        assertEquals(false, val(v, "allowguest"));
        assertEquals("tip: 请关闭第三方应用授权开关。", last(v.getNotifications()));
    }

    @Test
    public void saveAndPublishedApiAsksFirst() {
        ApilAclManager.putApiAclModel(URL, 1);
        FormView v = saved();
        Object pk = v.getModel().getDataEntity().getPkValue();
        assertEquals("queryorders", MemoryStore.load("openapi_customapi", pk).getString("number"));
        assertNull(ApilAclManager.getApiAclModel(URL));
        assertEquals(Boolean.FALSE, v.getEnabled().get("number"));
        assertEquals("http://localhost:8880/ierp/kapi" + URL, s(v, "fullurlformat"));
        assertEquals(Arrays.asList("hiddenplugin", "pvurlformat"), col(v, "extentity", "ext_key"));
        set(v, "status", "B");
        v.clickItem("bar_save");
        assertTrue(last(v.getConfirms()).startsWith("update_api: "));
        assertEquals("A", MemoryStore.load("openapi_customapi", pk).getString("status"));
        v.confirmResult("update_api", MessageBoxResult.Yes);
        assertEquals("B", MemoryStore.load("openapi_customapi", pk).getString("status"));
    }

    /**
     * Body preview opens `openapi_struct_preview` with `isGetMethod` false and the nested sample
     * body as JSON in preData. Response preview marks previewType as respentryentity and wraps the
     * sample under a data array.
     */
    @Test
    public void preview() {
        FormView v = queryApi();
        v.invokeOperation("bodypreview");
        FormShowParameter p = lastForm(v);
        assertEquals("openapi_struct_preview", p.getFormId());
        assertEquals(false, p.getCustomParam("isGetMethod"));
        JSONObject body = JSON.parseObject((String) p.getCustomParam("preData"));
        assertEquals("acme", body.getJSONObject("query").getJSONObject("customer").getString("name"));
        v.invokeOperation("resppreview");
        p = lastForm(v);
        assertEquals("respentryentity", p.getCustomParam("previewType"));
        assertEquals(1, JSON.parseObject((String) p.getCustomParam("preData")).getJSONArray("data").getJSONObject(0).getIntValue("qty"));
    }

    /**
     * Testing an unsaved API only shows a tip and opens nothing. After save, Yes on apitest
     * creates the `openapi_unittest_app` record and opens `openapi_testapi_l` inside `flex_test`,
     * which is shown and then hidden when that form closes. Status D is refused with no second
     * form.
     */
    @Test
    public void testApi() {
        FormView v = queryApi();
        v.clickItem("testapi");
        assertTrue(v.getNotifications().contains("tip: 请先保存API。"));
        assertTrue(v.getShownForms().isEmpty());
        v.clickItem("bar_save");
        v.clickItem("testapi");
        assertTrue(last(v.getConfirms()).startsWith("apitest: "));
        v.confirmResult("apitest", MessageBoxResult.Yes);
        assertEquals("openapi_unittest_app", MemoryStore.rows("openapi_3rdapps").get(0).getString("appid"));
        FormShowParameter p = lastForm(v);
        assertEquals("openapi_testapi_l", p.getFormId());
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("flex_test", p.getOpenStyle().getTargetKey());
        assertEquals(Boolean.TRUE, v.getVisible().get("flex_test"));
        v.formClosed("openapi_testapi_l", null);
        assertEquals(Boolean.FALSE, v.getVisible().get("flex_test"));
        set(v, "status", "D");
        v.clickItem("testapi");
        assertEquals("tip: 禁用状态无法测试。", last(v.getNotifications()));
        assertEquals(1, v.getShownForms().size());
    }

    /**
     * A reopened saved API keeps methodname query and sets no visibility for sync. A confirmed
     * reload rebuilds the same four body rows and four headers. Once the number differs from the
     * one in the class, sync is refused with an error and no second confirm is raised.
     */
    @Test
    public void reloadMethodInfo() {
        FormView v = load(saved());
        assertEquals("query", val(v, "methodname"));
        assertFalse(v.getVisible().containsKey("sync"));
        v.clickItem("sync");
        assertTrue(last(v.getConfirms()).startsWith("sync_ok: "));
        v.confirmResult("sync_ok", MessageBoxResult.Yes);
        assertEquals("success: 重载成功。", last(v.getNotifications()));
        assertEquals(4, col(v, "bodyentryentity", "paramname").size());
        assertEquals(4, col(v, "headerentryentity", "headername").size());
        set(v, "number", "queryorders2");
        v.clickItem("sync");
        assertEquals("error: 插件中的API编码、请求地址已变更，不允许重载方法信息。", last(v.getNotifications()));
        assertEquals(1, v.getConfirms().size());
    }

    /**
     * The plug-in manager opens `ide_plugins` with the app as bizappid and no value for a new API.
     * Its pluginRegister close writes the returned list to plugin as JSON. Save records a
     * serializer plug-in in hiddenplugin, and a reopened record hands the one-entry list back as
     * value.
     */
    @Test
    public void pluginManager() {
        FormView v = queryApi();
        v.clickControl("plugin");
        FormShowParameter p = lastForm(v);
        assertEquals("ide_plugins", p.getFormId());
        assertEquals(APP, p.getCustomParam("bizappid"));
        assertNull(p.getCustomParam("value"));
        assertEquals("pluginRegister", p.getCloseCallBack().getActionId());
        v.formClosed("pluginRegister", JSON.parseObject("{\"value\": [{\"className\": \"demo.DemoSerializerPlugin\", \"enabled\": true}]}"));
        assertEquals("demo.DemoSerializerPlugin", JSON.parseArray(s(v, "plugin")).getJSONObject(0).getString("className"));
        v.clickItem("bar_save");
        assertTrue(s(v, "hiddenplugin").contains("ApiSerializerPlugin"));
        FormView loaded = load(v);
        loaded.clickControl("plugin");
        assertEquals(1, ((List<?>) lastForm(loaded).getCustomParam("value")).size());
    }

    /**
     * The input digest template opens digestlogtemplate with the service type; its close writes
     * the returned `script_text` into `indigesttemplate`.
     */
    @Test
    public void digestLogTemplates() {
        FormView v = queryApi();
        v.clickControl("indigesttemplate");
        FormShowParameter p = lastForm(v);
        assertEquals("digestlogtemplate", p.getFormId());
        assertEquals("2", p.getCustomParam("apiservicetype"));
        assertEquals("indigesttemplate", p.getCloseCallBack().getActionId());
        v.formClosed("indigesttemplate", JSON.parseObject("{\"script_text\": \"in: ${number}\"}"));
        assertEquals("in: ${number}", s(v, "indigesttemplate"));
    }

    /**
     * Without WebService names, genwsdl is cancelled with the `WsdlExportUtil` check message. For
     * a saved API the request goes to `client.url` plus kapi, the address and ?wsdl, with the
     * session as a cookie. The download is named after the number and holds the server's body.
     */
    @Test
    public void wsdl() throws Exception {
        FormView unchosen = newApi("apiservicetype", "2", "appid", APP);
        unchosen.invokeOperation("genwsdl");
        assertEquals("genwsdl cancelled", last(unchosen.getOperations()));
        assertEquals("error: 请填写WebService的命名空间、入参名称和出参名称。", last(unchosen.getNotifications()));
        String[] asked = new String[2];
        HttpServer server = wsdlServer(asked);
        // Stopping in finally frees the port even when an assertion fails.
        try {
            FormView v = saved();
            v.invokeOperation("genwsdl");
            assertEquals("/ierp/kapi" + URL + "?wsdl", asked[0]);
            assertEquals("sessionId=session", asked[1]);
            String download = last(v.getDownloads());
            assertTrue(download.endsWith("queryorders.wsdl"));
            assertEquals("<wsdl/>", new String(Files.readAllBytes(Paths.get(new URL(download).toURI())), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Publish is expected to be followed by enable, and forbidden by disable, each clearing the
     * access-control entry seeded just before it.
     */
    @Test
    public void publishAndForbidFollowUps() {
        FormView v = saved();
        ApilAclManager.putApiAclModel(URL, 1);
        v.invokeOperation("publish");
        assertEquals(Arrays.asList("publish", "enable"), tail(v.getOperations(), 2));
        assertNull(ApilAclManager.getApiAclModel(URL));
        ApilAclManager.putApiAclModel(URL, 1);
        v.invokeOperation("forbidden");
        assertEquals(Arrays.asList("forbidden", "disable"), tail(v.getOperations(), 2));
        assertNull(ApilAclManager.getApiAclModel(URL));
    }

    /**
     * The callback list receives the saved record's pk as apiid.
     */
    @Test
    public void callbackUrlList() {
        FormView v = saved();
        v.clickItem("callbackurl");
        assertEquals("openapi_callback_list", lastForm(v).getFormId());
        assertEquals(v.getModel().getDataEntity().getPkValue(), lastForm(v).getCustomParam("apiid"));
    }

    /**
     * Closing under an `openapi_apilist_tmp` parent returns norefresh when nothing was saved and
     * refresh after a save.
     */
    @Test
    public void closeRefreshesApiList() {
        FormView unsaved = withListParent(queryApi());
        unsaved.close();
        assertEquals("norefresh", unsaved.getReturnedData());
        FormView v = withListParent(saved());
        v.close();
        assertEquals("refresh", v.getReturnedData());
    }

    /**
     * The group id `customgroup-sys` leaves group empty. Without the anonymous setting allowguest
     * is hidden, outside prod testapi gets no visibility entry, and customsort is required.
     * Service type 1 in prod gets no caption and hides testapi.
     */
    @Test
    public void newFormSettings() {
        FormView v = newApi("apiservicetype", "2", "groupId", "customgroup-sys");
        assertNull(val(v, "group"));
        assertEquals(Boolean.FALSE, v.getVisible().get("allowguest"));
        assertFalse(v.getVisible().containsKey("testapi"));
        assertEquals(true, ((kd.bos.form.field.BasedataEdit) v.getControl("customsort")).isMustInput());
        prop("env.type", "prod");
        v = newApi("apiservicetype", "1");
        assertNull(v.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, v.getVisible().get("testapi"));
    }

    /**
     * Lookups that cannot succeed: no app chosen, preview with fields missing, a class without
     * methods, and an unknown class. The unknown class leaves the method combo empty and no method
     * chosen.
     */
    @Test
    public void classLookupFailures() {
        FormView v = newApi("apiservicetype", "2");
        set(v, "classname", "demo.DemoApiController");
        assertEquals("tip: 请选择所属应用。", last(v.getNotifications()));
        v.invokeOperation("bodypreview");
        assertEquals("error: 请检查所属应用，类名，方法名是否为空。", last(v.getNotifications()));
        set(v, "appid", APP);
        set(v, "classname", "demo.DemoService");
        assertEquals("tip: demo.DemoService 的方法为空。", last(v.getNotifications()));
        set(v, "classname", "demo.Nope");
        assertTrue(last(v.getNotifications()).startsWith("tip: "));
        assertTrue(combo(v, "methodname").isEmpty());
        assertNull(val(v, "methodname"));
    }

    /**
     * A record saved with no ISV, reopened under demoisv: an allowguest change still saves, while
     * a description change cancels the save with the copy-first error.
     */
    @Test
    public void otherIsvSavesOnlyIgnorableChanges() {
        Object pk = saved().getModel().getDataEntity().getPkValue();
        prop("isv.id", "demoisv");
        FormView v = form("openapi_customapi", new OpenApiCustomApiFormPlugin());
        v.openLoad(pk);
        set(v, "allowguest", true);
        v.invokeOperation("save");
        assertEquals("save", last(v.getOperations()));
        set(v, "discription", "changed");
        v.invokeOperation("save");
        assertEquals("error: 接口不属于当前开发商，请通过列表中的复制按钮，新增后再进行编辑。", last(v.getNotifications()));
        assertEquals("save cancelled", last(v.getOperations()));
    }

    /**
     * A plain class name in plugin, not a JSON list, is not passed to the manager as value, and a
     * close without value leaves it unchanged.
     */
    @Test
    public void oldFormatPluginNotHandedToManager() {
        FormView v = queryApi();
        set(v, "plugin", "demo.DemoSerializerPlugin");
        v.clickControl("plugin");
        assertFalse(lastForm(v).getCustomParams().containsKey("value"));
        v.formClosed("pluginRegister", new JSONObject());
        assertEquals("demo.DemoSerializerPlugin", s(v, "plugin"));
    }

    // ---- helpers ----

    private static FormView newApi(Object... params) {
        // Page parameters are given as alternating key and value.
        FormView v = form("openapi_customapi", new OpenApiCustomApiFormPlugin(), params);
        v.openNew();
        return v;
    }

    /** A new API over demo.DemoApiController.query, not saved. */
    private static FormView queryApi() {
        FormView v = newApi("apiservicetype", "2", "appid", APP, "cusid", "1001", "groupId", "demogroup");
        set(v, "classname", "demo.DemoApiController");
        set(v, "methodname", "query");
        return v;
    }

    private static FormView saved() {
        FormView v = queryApi();
        v.clickItem("bar_save");
        return v;
    }

    /**
     * A fresh view and plug-in on the saved pk, so the page cache and control state start over.
     */
    private static FormView load(FormView saved) {
        FormView v = form("openapi_customapi", new OpenApiCustomApiFormPlugin());
        v.openLoad(saved.getModel().getDataEntity().getPkValue());
        return v;
    }

    private static FormView withListParent(FormView v) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("openapi_apilist_tmp");
        v.setParentView(new FormView(p));
        return v;
    }

    private static void set(FormView v, String key, Object value) {
        v.userSetValue(key, value, -1);
    }

    private static Object val(FormView v, String key) {
        return v.getModel().getValue(key);
    }

    /**
     * Reads through the data entity, so dotted paths such as `customsort.number` reach referenced
     * records.
     */
    private static String s(FormView v, String path) {
        return v.getModel().getDataEntity().getString(path);
    }

    private static List<String> col(FormView v, String entry, String field) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static List<String> combo(FormView v, String key) {
        return ((ComboEdit) v.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static FormShowParameter lastForm(FormView v) {
        // Throws when no form has been shown.
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    private static String last(List<String> list) {
        // Null on an empty list, so `assertEquals` reports a missing message instead of throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static List<String> tail(List<String> list, int n) {
        // Throws if fewer than n entries were recorded.
        return list.subList(list.size() - n, list.size());
    }
}

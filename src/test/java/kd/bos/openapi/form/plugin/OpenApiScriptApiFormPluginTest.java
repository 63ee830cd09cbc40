/*
 * Drives OpenApiScriptApiFormPlugin on the openapi_scriptapi form through a FormView harness
 * backed by MemoryStore. @Before seeds an app, a group, a custom sort and a script sort with two
 * scripts; each test then opens the form new, loaded or copied, edits it as a user would, and
 * reads back model values, notifications, confirms, shown forms and downloads. newApi, load and
 * saved-plus-load create the view v that every other helper reads, so one of them runs first in
 * each test. Edits go through userSetValue, and the tips and rebuilt URLs asserted after each edit
 * show the plugin reacting to it.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.form.FormTestSupport;
import kd.bos.orm.MemoryStore;

/** The script API form openapi_scriptapi: each job, then the rules the jobs rest on. */
public class OpenApiScriptApiFormPluginTest extends FormTestSupport {
    /**
     * Used as appid for new and stored APIs and expected back as the bizappid of the plugin
     * dialog.
     */
    private static final String APP = "W3NF+MX967M";
    private FormView v;

    @Before
    public void seed() {
        // The app number "demoapp" becomes the second segment of every expected URL.
        data("bos_devportal_bizapp", "{\"id\": \"W3NF+MX967M\", \"number\": \"demoapp\"}");
        data("open_customgroup", "{\"id\": 7, \"number\": \"demogroup\"}");
        data("openapi_customsort", "{\"id\": 1001, \"number\": \"demosort\"}");
        // Its number gives the tree node id "sort_util"; the two scripts below give leaves
        // "leaf_3001" and "leaf_3002".
        data("openapi_scriptsort", "{\"id\": 2001, \"number\": \"util\", \"name\": \"Utilities\"}");
        data("openapi_script", "{\"id\": 3001, \"name\": \"Now\", \"sort\": 2001, \"script_code_tag\": \"var now = 1;\"}");
        data("openapi_script", "{\"id\": 3002, \"name\": \"Log\", \"sort\": 2001, \"script_code_tag\": \"log(now);\"}");
    }

    @Test
    public void newApiFromTheList() {
        // cusid is given by id 1001 and resolves to demosort; groupId is given by number and
        // resolves to group 7.
        newApi("cusid", "1001", "groupId", "demogroup");
        assertEquals("脚本API", v.getFormShowParameter().getCaption());
        assertEquals("3", s("apiservicetype"));
        assertEquals("/v2/demoapp/{servicename}", s("urlformat"));
        assertEquals("demosort", s("customsort.number"));
        assertEquals("demogroup", s("group.number"));
        // Root, then the util sort, then its first script leaf.
        assertEquals("leaf_3001", tree().get(0).getChildren().get(0).getChildren().get(0).getId());
        // A new API starts with these three header rows in this order; a loaded one shows the
        // same.
        assertEquals(Arrays.asList("Content-Type", "accessToken", "Idempotency-Key"), col("headerentryentity", "headername"));
        assertEquals("5.0.002", s("cosmicver"));
    }

    @Test
    public void openSaved() {
        data("openapi_scriptapi", "{\"id\": 4003, \"number\": \"orders\", \"appid\": \"W3NF+MX967M\", \"prescript_tag\": \"var a;\","
                + " \"extentity\": [{\"ext_key\": \"pvurlformat\", \"ext_value\": \"/v2/demoapp/orders/{no}\"}]}");
        load(4003L);
        // A stored API has its number and app locked.
        assertEquals(Boolean.FALSE, v.getEnabled().get("number"));
        assertEquals(Boolean.FALSE, v.getEnabled().get("appid"));
        assertEquals("var a;", editor());
        assertEquals(1, tree().size());
        // pvurlformat is read from the extentity row whose ext_key names it.
        assertEquals("/v2/demoapp/orders/{no}", s("pvurlformat"));
        assertEquals(Arrays.asList("Content-Type", "accessToken", "Idempotency-Key"), col("headerentryentity", "headername"));
    }

    @Test
    public void copy() {
        data("openapi_scriptapi", "{\"id\": 4003, \"number\": \"orders\", \"isvid\": \"kingdee\", \"prescript_tag\": \"var a;\", \"status\": \"C\"}");
        // The copy takes its isvid from this property instead of keeping the source's value.
        prop("isv.id", "demoisv");
        v = form("openapi_scriptapi", new OpenApiScriptApiFormPlugin());
        v.openCopy(4003L);
        // A copy has pk 0, so it is not yet stored, keeps the pre-script and marks the page cache
        // as new.
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());
        assertEquals("demoisv", s("isvid"));
        assertEquals("var a;", editor());
        assertEquals("true", v.getPageCache().get("isNew"));
    }

    @Test
    public void urlFollowsNumberAndPathVariables() {
        newApi();
        set("number", "getorder");
        bodyRow("id", "String");
        set("ispathvariable", true);
        bodyRow("page", "Integer");
        set("ispathvariable", true);
        // Each path variable row adds a {name} segment in row order after the API number: id then
        // page.
        assertEquals("/v2/demoapp/getorder/{id}/{page}", s("urlformat"));
        v.selectRows("bodyentryentity", 1);
        // Moving row 1 (page) up swaps the segments.
        v.invokeOperation("upbodyentry");
        assertEquals("/v2/demoapp/getorder/{page}/{id}", s("urlformat"));
        v.selectRows("bodyentryentity", 0);
        // Row 0 is now page, so only {id} remains.
        v.invokeOperation("deletebodyentry");
        assertEquals("/v2/demoapp/getorder/{id}", s("urlformat"));
        set("httpmethod", "0");
        // httpmethod "0", the method the GET-body test ties to the GET message, drops the path
        // segments, clears the body rows and hides both controls.
        assertEquals("/v2/demoapp/getorder", s("urlformat"));
        assertEquals(0, rows("bodyentryentity"));
        assertEquals(Boolean.FALSE, v.getVisible().get("webserviceflex"));
        assertEquals(Boolean.FALSE, v.getVisible().get("addchildentry"));
    }

    @Test
    public void parameterRules() {
        newApi();
        bodyRow("qty", "Integer");
        // An Integer parameter gets the example "0" by default.
        assertEquals("0", s("bodyentryentity.example"));
        set("example", "abc");
        // A non-numeric example is refused with a tip and cleared.
        assertEquals("tip: 编码不能包含中文，请重新输入。0", last());
        assertEquals("", s("bodyentryentity.example"));
        set("example", "12");
        // Reusing "qty" gives a tip naming row 1 and clears the second row's name.
        bodyRow("qty", "String");
        assertEquals("tip: 重复参数名称 行号:1,请修改。", last());
        assertEquals("", s("bodyentryentity.paramname"));
        set("paramname", "2nd");
        // A name starting with a digit raises an error but the typed value stays.
        assertTrue(last().startsWith("error: “2nd”不符合规则"));
        assertEquals("2nd", s("bodyentryentity.paramname"));
        // null fits every type: an empty JSON text is a Struct example too
        bodyRow("order", "Struct");
        // Counting first lets the next assertion prove that the empty-string example raised no
        // notification at all.
        int shown = v.getNotifications().size();
        set("example", "\"\"");
        assertEquals(shown, v.getNotifications().size());
    }

    @Test
    public void invalidPathVariablesGiveATipAndRefuseTheSave() {
        newApi();
        set("number", "getorders");
        // The new row has no name, so marking it a path variable gives a tip naming row 1.
        v.invokeOperation("newbodyentry");
        set("ispathvariable", true);
        assertEquals("tip: 请求参数第1行设为路径变量，参数名称不能为空。", last());
        set("ispathvariable", false);
        set("paramname", "order");
        set("paramtype", "Struct");
        set("ispathvariable", true);
        assertEquals("tip: 路径变量“order”的参数类型不能是Struct或Any。", last());
        set("ispathvariable", false);
        // insertentry adds a child under the selected Struct row "order", so "no" is at level 2
        // and is refused as a path variable.
        v.invokeOperation("insertentry");
        set("paramname", "no");
        set("ispathvariable", true);
        assertEquals("tip: 路径变量“no”必须是第一层参数。", last());
        set("ispathvariable", false);
        bodyRow("ids", "String");
        set("is_req_mul_value", true);
        set("ispathvariable", true);
        assertEquals("tip: 路径变量“ids”不能是多值参数。", last());
        // The tip did not clear the flag on "ids", so save meets the same rule as an error and the
        // record stays unstored with pk 0.
        v.clickItem("bar_save");
        assertEquals("error: 路径变量“ids”不能是多值参数。", last());
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());
    }

    @Test
    public void referencedResources() {
        // Loads 4003, numbered demo/orders.
        apis();
        load(4003L);
        // The alias defaults to the referenced number with "/" turned into "_": demo/quota gives
        // demo_quota.
        resRow(4001L);
        assertEquals("demo_quota", s("resourceentity.res_alias"));
        resRow(4004L);
        set("res_alias", "1price");
        assertTrue(last().startsWith("error: “别名”不符合规则"));
        set("res_alias", "demo_quota");
        // Alias demo_quota already sits in row 1, so the second row's alias is cleared.
        assertEquals("tip: 重复别名 行号:1,请修改。", last());
        assertEquals("", s("resourceentity.res_alias"));
        // Script APIs are limited to type "3" and drop 4005, whose status is D; custom APIs are
        // type "2"; the API list gives type "0".
        assertEquals(Arrays.asList(4007L), f7("openapi_scriptapi"));
        assertEquals(Arrays.asList(4006L), f7("openapi_customapi"));
        assertEquals(Arrays.asList(4008L), f7("openapi_apilist"));
        set("res_alias", "price");
        resRow(4006L);
        // 4006 is numbered cu/price, so its alias defaults to cu_price.
        assertEquals("cu_price", s("resourceentity.res_alias"));
        v.clickItem("bar_save");
        // Rows for 4001, 4004 (alias price) and 4006 are stored.
        assertEquals(3, MemoryStore.load("openapi_scriptapi", 4003L).getDynamicObjectCollection("resourceentity").size());
    }

    @Test
    public void scriptTreeAppendsCode() {
        newApi();
        v.treeNodeClick("pretreeview", "sort_util");
        // Clicking a sort node adds nothing to the editor.
        assertNull(((CodeEdit) v.getControl("pre_script_code")).getText());
        v.treeNodeClick("pretreeview", "leaf_3001");
        v.treeNodeClick("pretreeview", "leaf_3002");
        // Each leaf click appends its script code, with a newline between scripts.
        assertEquals("var now = 1;\nlog(now);", editor());
    }

    @Test
    public void importJson() {
        newApi();
        bodyRow("old", "String");
        v.invokeOperation("jsonimport_body");
        assertEquals("openapi_import_json", shown().getFormId());
        // The action id bodyJson stands for the JSON import dialog closing; the imported rows
        // replace the earlier "old" row.
        v.formClosed("bodyJson", json("{\"id\": \"A1\", \"order\": {\"no\": \"N1\"}, \"tags\": [\"x\"]}"));
        assertEquals(Arrays.asList("id", "order", "no", "tags"), col("bodyentryentity", "paramname"));
        // An object becomes Struct with its keys one level down; a string array becomes a String
        // row marked multi-value.
        assertEquals(Arrays.asList("String", "Struct", "String", "String"), col("bodyentryentity", "paramtype"));
        assertEquals(Arrays.asList(1, 1, 2, 1), col("bodyentryentity", "body_level"));
        assertEquals(Arrays.asList(false, false, false, true), col("bodyentryentity", "is_req_mul_value"));
        // The child row "no" points to row "order" through pid.
        assertEquals(row("bodyentryentity", 1).getPkValue(), row("bodyentryentity", 2).get("pid"));
        v.formClosed("respJson", json("{\"rows\": [{\"amount\": 9}]}"));
        assertEquals(Arrays.asList("rows", "amount"), col("respentryentity", "respparamname"));
        assertEquals(Arrays.asList(true, false), col("respentryentity", "is_resp_mul_value"));
        // An array of objects is a multi-value row with example "-"; the number 9 becomes the text
        // "9".
        assertEquals(Arrays.asList("-", "9"), col("respentryentity", "respexample"));
    }

    @Test
    public void childRowsOnlyUnderStruct() {
        newApi();
        bodyRow("qty", "Integer");
        bodyRow("order", "Struct");
        v.selectRows("bodyentryentity", 0);
        // A child can go only under a Struct row; the Integer row is refused with a tip.
        assertFalse(v.invokeOperation("insertentry").isSuccess());
        assertEquals("tip: 参数类型必须为‘Struct’", last());
        v.selectRows("bodyentryentity", 1);
        assertTrue(v.invokeOperation("insertentry").isSuccess());
        // The child is inserted after the Struct row at level 2.
        assertEquals(Arrays.asList(1, 1, 2), col("bodyentryentity", "body_level"));
        v.formClosed("respJson", json("{\"total\": 1}"));
        v.selectRows("respentryentity", 0);
        // The response row "total" is an Integer, so no child is allowed.
        assertFalse(v.invokeOperation("addrespchildentry").isSuccess());
    }

    @Test
    public void save() {
        newApi();
        set("number", "getorders");
        bodyRow("id", "String");
        set("ispathvariable", true);
        v.formClosed("respJson", json("{\"total\": 1}"));
        // Row 0 is given explicitly so the value lands on the response row, not the current body
        // row.
        v.userSetValue("respparamname", "9total", 0);
        v.treeNodeClick("pretreeview", "leaf_3001");
        v.clickItem("bar_save");
        // The invalid response name stops the save; the error names the entry, row 1 and the
        // field.
        assertEquals("error: “返回参数单据体”第“1”行，“参数名称”只能以字母开头，包含字母、数字、下划线。", last());
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());
        v.userSetValue("respparamname", "total", 0);
        v.clickItem("bar_save");
        DynamicObject saved = MemoryStore.load("openapi_scriptapi", v.getModel().getDataEntity().getPkValue());
        // The stored pre-script is the one leaf clicked earlier, and the path variable gives the
        // stored pvurlformat.
        assertEquals("var now = 1;", saved.getString("prescript_tag"));
        assertEquals("/v2/demoapp/getorders/{id}", saved.getString("pvurlformat"));
        assertEquals(Boolean.FALSE, v.getEnabled().get("number"));
        // After saving, the full URL adds the server's address in front of the API path.
        assertEquals("http://localhost:8880/ierp/kapi/v2/demoapp/getorders/{id}", s("fullurlformat"));
    }

    @Test
    public void saveRefusesCycle() {
        apis();
        load(4003L);
        resRow(4002L);
        v.clickItem("bar_save");
        // 4002 already references 4003, so adding 4002 to 4003 closes a loop; the message lists
        // the chain and nothing is stored.
        assertEquals("message: 资源存在循环引用\n【demo/orders -> demo/stock】 => demo/orders", v.getMessages().get(0));
        assertTrue(MemoryStore.load("openapi_scriptapi", 4003L).getDynamicObjectCollection("resourceentity").isEmpty());
    }

    @Test
    public void preview() {
        newApi();
        v.formClosed("respJson", json("{\"total\": 1}"));
        v.invokeOperation("resppreview");
        assertEquals("openapi_struct_preview", shown().getFormId());
        // The response preview wraps the example under "data"; the body preview below passes the
        // body JSON unchanged.
        assertEquals(1, JSON.parseObject((String) shown().getCustomParam("preData")).getJSONObject("data").get("total"));
        v.formClosed("bodyJson", json("{\"id\": \"A1\"}"));
        v.invokeOperation("bodypreview");
        assertEquals("{\"id\":\"A1\"}", JSON.parseObject((String) shown().getCustomParam("preData")).toJSONString());
    }

    @Test
    public void testApi() {
        newApi();
        v.clickItem("testapi");
        // An unsaved API gets a tip and no dialog.
        assertEquals("tip: 请先保存API。", v.getNotifications().get(0));
        load(saved("{\"status\": \"A\"}"));
        v.clickItem("testapi");
        assertTrue(v.getConfirms().get(0).startsWith("apitest: "));
        // Confirming creates one third-party app and opens the test list.
        v.confirmResult("apitest", MessageBoxResult.Yes);
        assertEquals(1, MemoryStore.rows("openapi_3rdapps").size());
        assertEquals("openapi_testapi_l", shown().getFormId());
        v.formClosed("openapi_testapi_l", null);
        // Closing the test list hides flex_test.
        assertEquals(Boolean.FALSE, v.getVisible().get("flex_test"));
        v.clickItem("testapi");
        // The second click opens another form with no confirmResult call before it.
        assertEquals(2, v.getShownForms().size());
    }

    @Test
    public void pluginManager() {
        load(saved("{\"plugin\": \"[{\\\"className\\\":\\\"a.B\\\",\\\"enabled\\\":false}]\"}"));
        v.clickControl("plugin");
        assertEquals("ide_plugins", shown().getFormId());
        // The plugin dialog gets the API's app and its current plugin list of one entry.
        assertEquals(APP, shown().getCustomParam("bizappid"));
        assertEquals(1, ((List<?>) shown().getCustomParam("value")).size());
        v.formClosed("pluginRegister", json("{\"value\": [{\"className\": \"demo.DemoSerializerPlugin\", \"enabled\": true}]}"));
        v.clickItem("bar_save");
        // Saving stores each returned class name with its plugin type list; the enabled flag is
        // not kept.
        assertEquals("[{\"className\":\"demo.DemoSerializerPlugin\",\"pluginTypes\":[\"ApiSerializerPlugin\"]}]", s("hiddenplugin"));
    }

    @Test
    public void digestTemplates() {
        newApi();
        v.clickControl("outdigesttemplate");
        assertEquals("digestlogtemplate", shown().getFormId());
        // The digest template dialog is told the service type "3"; the returned script_text fills
        // the field.
        assertEquals("3", shown().getCustomParam("apiservicetype"));
        v.formClosed("outdigesttemplate", json("{\"script_text\": \"${response}\"}"));
        assertEquals("${response}", s("outdigesttemplate"));
    }

    @Test
    public void wsdl() throws Exception {
        newApi();
        set("number", "getorders");
        bodyRow("id", "String");
        set("example", "\"A1\"");
        set("ispathvariable", true);
        v.invokeOperation("genwsdl");
        // Namespace and both parameter names are required before generating.
        assertEquals("error: 请填写WebService的命名空间、入参名称和出参名称。", last());
        set("namespace", "ftp://demoapp.openapi/getorders");
        set("wsinputparam", "In");
        set("wsoutputparam", "Out");
        v.invokeOperation("genwsdl");
        assertEquals("error: 命名空间必须是以http://或https://开头的地址。", last());
        assertTrue(v.getDownloads().isEmpty());
        set("namespace", "http://demoapp.openapi/getorders");
        // The local server records the requested path into asked; stopping it in finally frees it
        // even if the operation throws.
        String[] asked = new String[2];
        HttpServer server = wsdlServer(asked);
        try {
            v.invokeOperation("genwsdl");
        } finally {
            server.stop(0);
        }
        // The path variable is filled with its example A1, quotes stripped, and "?wsdl" is
        // appended.
        assertEquals("/ierp/kapi/v2/demoapp/getorders/A1?wsdl", asked[0]);
        assertTrue(v.getDownloads().get(0).endsWith("getorders.wsdl"));
    }

    @Test
    public void publishAndForbidDropAcl() {
        load(saved("{\"urlformat\": \"/v2/demoapp/x\"}"));
        for (String op : new String[]{"publish", "forbidden"}) {
            // Put back before each operation, so the second check cannot pass from the first one's
            // removal.
            ApilAclManager.putApiAclModel("/v2/demoapp/x", "acl");
            v.invokeOperation(op);
            // The operation name is the failure message, so a failure shows which one kept the
            // ACL.
            assertNull(op, ApilAclManager.getApiAclModel("/v2/demoapp/x"));
        }
    }

    @Test
    public void callbackUrls() {
        Object pk = saved("{}");
        load(pk);
        v.clickItem("callbackurl");
        assertEquals("openapi_callback_list", shown().getFormId());
        // The callback list receives the API's pk as apiid.
        assertEquals(pk, shown().getCustomParam("apiid"));
    }

    @Test
    public void close() {
        newApi();
        v.setParentView(new FormView(param("openapi_apilist_tmp")));
        v.close();
        // Closing an unsaved API tells the parent list not to refresh; closing a stored one asks
        // for a refresh.
        assertEquals("norefresh", v.getReturnedData());
        load(saved("{}"));
        v.setParentView(new FormView(param("openapi_apilist_tmp")));
        v.close();
        assertEquals("refresh", v.getReturnedData());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void getBodyRefusesNestedImportAndStructTypes() {
        newApi();
        set("httpmethod", "0");
        v.formClosed("bodyJson", json("{\"order\": {\"no\": \"N1\"}}"));
        // Importing a nested object into a GET body is refused with a message, and Struct is gone
        // from the parameter types.
        assertTrue(v.getMessages().get(0).startsWith("message: GET请求不允许有子行。"));
        assertFalse(v.<ComboEdit>getControl("paramtype").getComboItems().stream()
                .anyMatch(i -> "Struct".equals(i.getValue())));
    }

    @Test
    public void testRefusedForDisabledApi() {
        load(saved("{\"status\": \"D\"}"));
        v.clickItem("testapi");
        // A disabled API gets a tip and opens no form.
        assertEquals("tip: 禁用状态无法测试。", v.getNotifications().get(0));
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    public void saveRefusesMissingAppAndForeignPlugin() {
        // saved's putAll lets the null replace the default app.
        load(saved("{\"appid\": null}"));
        v.clickItem("bar_save");
        assertEquals("error: 请选择所属应用!", last());
        load(saved("{\"plugin\": \"[{\\\"className\\\":\\\"java.lang.String\\\",\\\"enabled\\\":true}]\"}"));
        // invokeOperation is used here so the failed save can be read from isSuccess; the error
        // names the plugin class.
        assertFalse(v.invokeOperation("save").isSuccess());
        assertTrue(last().contains("java.lang.String"));
    }

    @Test
    public void publishedApiAsksBeforeSave() {
        load(saved("{\"status\": \"C\"}"));
        v.clickItem("bar_save");
        // Saving a published API asks first through the update_api confirm.
        assertTrue(v.getConfirms().get(0).startsWith("update_api: "));
        set("number", "renamed");
        v.confirmResult("update_api", MessageBoxResult.Yes);
        // The number changed before the answer is stored, so the save works on the model as it is
        // when Yes arrives.
        assertEquals("renamed", MemoryStore.load("openapi_scriptapi", v.getModel().getDataEntity().getPkValue()).getString("number"));
    }

    // ---- helpers ----

    private void newApi(Object... params) {
        // copyOf adds two empty slots that take the app, so the caller's key/value pairs come
        // first and appid always last.
        Object[] all = Arrays.copyOf(params, params.length + 2);
        all[params.length] = "appid";
        all[params.length + 1] = APP;
        v = form("openapi_scriptapi", new OpenApiScriptApiFormPlugin(), all);
        v.openNew();
    }

    private void load(Object pk) {
        // Each call builds a fresh view and replaces v.
        v = form("openapi_scriptapi", new OpenApiScriptApiFormPlugin());
        v.openLoad(pk);
    }

    /** A stored script API of the test app with the given extra values; returns its pk. */
    private static Object saved(String json) {
        // Defaults go first and putAll overrides them, so e.g. {"status": "D"} keeps the number,
        // isvid and app while adding the status.
        JSONObject o = JSON.parseObject("{\"number\": \"api\", \"isvid\": \"kingdee\", \"appid\": \"W3NF+MX967M\"}");
        o.putAll(JSON.parseObject(json));
        return MemoryStore.insert("openapi_scriptapi", o).getPkValue();
    }

    /** Script APIs 4001-4004 (4002 references 4003) and other APIs 4005-4008 (4006 a custom API) of the list the F7 shows. */
    private static void apis() {
        String[] numbers = {"demo/quota", "demo/stock", "demo/orders", "demo/price"};
        for (int i = 0; i < 4; i++) {
            data("openapi_scriptapi", "{\"id\": " + (4001 + i) + ", \"number\": \"" + numbers[i] + "\", \"appid\": \"W3NF+MX967M\""
                    + (i == 1 ? ", \"resourceentity\": [{\"res_ref\": 4003, \"res_alias\": \"o\"}]}" : "}"));
        }
        // Type "3" like 4007 but disabled, so the script API F7 leaves it out.
        data("openapi_apilist", "{\"id\": 4005, \"apiservicetype\": \"3\", \"status\": \"D\"}");
        data("openapi_apilist", "{\"id\": 4006, \"number\": \"cu/price\", \"apiservicetype\": \"2\"}");
        data("openapi_apilist", "{\"id\": 4007, \"apiservicetype\": \"3\"}");
        data("openapi_apilist", "{\"id\": 4008, \"apiservicetype\": \"0\"}");
    }

    private List<Object> f7(String billFormId) {
        v.f7("res_ref", billFormId);
        ListShowParameter list = (ListShowParameter) shown();
        assertEquals("openapi_apilist", list.getBillFormId());
        // Whichever form was asked for, the shown list must be openapi_apilist; each stored row is
        // kept when every QFilter matches it, and pks come back in store order.
        return MemoryStore.rows("openapi_apilist").stream().filter(r -> list.getListFilterParameter().getQFilters().stream().allMatch(f -> f.test(r)))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private void bodyRow(String name, String type) {
        v.invokeOperation("newbodyentry");
        set("paramname", name);
        set("paramtype", type);
    }

    private void resRow(long ref) {
        v.invokeOperation("newresourceentry");
        set("res_ref", ref);
    }

    private void set(String key, Object value) {
        // Row index -1 is passed; the tests rely on the value reaching the row most recently added
        // or selected.
        v.userSetValue(key, value, -1);
    }

    /** A header value as text ("a.b" through a reference), or "entry.field" of the entry's current row. */
    private String s(String key) {
        int dot = key.indexOf('.');
        // A prefix that names an entry reads the field from the current row through getValue;
        // otherwise getString follows references such as "customsort.number", and String.valueOf
        // turns null into "null".
        if (dot > 0 && v.getModel().getDataEntity().getDynamicObjectType().getEntryKeys().contains(key.substring(0, dot))) {
            return String.valueOf(v.getModel().getValue(key.substring(dot + 1)));
        }
        return v.getModel().getDataEntity().getString(key);
    }

    private DynamicObject row(String entry, int i) {
        return v.getModel().getEntryEntity(entry).get(i);
    }

    private int rows(String entry) {
        return v.getModel().getEntryEntity(entry).size();
    }

    private List<Object> col(String entry, String field) {
        // Map values are read as text through getString; others stay raw, so columns compare
        // against lists of Integer or Boolean.
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.get(field) instanceof Map ? r.getString(field) : r.get(field))
                .collect(Collectors.toList());
    }

    private String last() {
        List<String> n = v.getNotifications();
        // null when there are no notifications yet.
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    private FormShowParameter shown() {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    private String editor() {
        return ((CodeEdit) v.getControl("pre_script_code")).getText();
    }

    private List<TreeNode> tree() {
        return ((TreeView) v.getControl("pretreeview")).getNodes();
    }

    private static Object json(String s) {
        // OrderedField keeps key order, which the assertions on imported row order depend on.
        return JSON.parse(s, Feature.OrderedField);
    }

    /**
     * Only the form id is set; close() then reports refresh or norefresh to a parent view built
     * from it.
     */
    private static FormShowParameter param(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }
}

package kd.bos.openapi.form.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.FormTestSupport;

/**
 * The path-variable rules the script and custom API forms rest on, and the webservice check before a WSDL export.
 */
public class PathvariablePluginUtilTest extends FormTestSupport {

    private DataModel model;

    @Before
    public void newModel() {
        model = new DataModel("openapi_scriptapi");
        model.createNewData();
    }

    private int row(String name, String type, String example, boolean pathVariable) {
        int row = model.createNewEntryRow("bodyentryentity");
        model.setValue("paramname", name, row);
        model.setValue("paramtype", type, row);
        model.setValue("example", example, row);
        model.setValue("ispathvariable", pathVariable, row);
        return row;
    }

    @Test
    public void pathVariablesAreSplicedOnceAndReplacedByTheirExamples() {
        row("id", "String", "\"A-1\"", true);
        row("size", "Integer", "10", false);
        row("page", "Integer", "2", true);
        String url = PathvariablePluginUtil.splicePathVariable("/v2/app/orders", model);
        assertEquals("/v2/app/orders/{id}/{page}", url);
        assertEquals(url, PathvariablePluginUtil.splicePathVariable(url, model));
        assertEquals("/v2/app/orders/A-1/2", PathvariablePluginUtil.replaceUrlPathVariableToExample(model, url));

        model.setValue("urlformat", "/v2/app/orders");
        PathvariablePluginUtil.handlePvUrlformat(model, null, "openapi_scriptapi");
        assertEquals(url, model.getValue("pvurlformat"));
        model.setValue("ispathvariable", false, 0);
        model.setValue("ispathvariable", false, 2);
        PathvariablePluginUtil.handlePvUrlformat(model, null, "openapi_scriptapi");
        assertEquals("", model.getValue("pvurlformat"));
    }

    @Test
    public void invalidPathVariablesAreRefused() {
        assertRefused(row("", "String", "", true));
        assertRefused(row("obj", "Struct", "-", true));
        assertRefused(row("any", "Any", "-", true));
        int multi = row("ids", "String", "\"x\"", true);
        model.setValue("is_req_mul_value", true, multi);
        assertRefused(multi);
        int parent = row("query", "Struct", "-", false);
        int child = row("no", "String", "\"x\"", true);
        model.setValue("pid", model.getEntryRowEntity("bodyentryentity", parent).getPkValue(), child);
        model.setValue("body_level", 2, child);
        assertRefused(child);
        row("no", "String", "\"x\"", true);
        PathvariablePluginUtil.checkPvButInvalid(model);
    }

    private void assertRefused(int row) {
        try {
            PathvariablePluginUtil.checkPvButInvalid(model);
            fail("row " + row + " accepted");
        } catch (OpenApiException expected) {
            model.setValue("ispathvariable", false, row);
        }
    }

    @Test
    public void webserviceInfoNeedsAllThreeAndAnHttpNamespace() {
        WsdlExportUtil.checkWebserviceInfo("https://demo.openapi/Orders", "query", "queryResponse");
        String[][] bad = {{"", "query", "queryResponse"}, {"ftp://demo/Orders", "query", "queryResponse"},
                {"http://demo/Orders", "", "queryResponse"}, {"http://demo/Orders", "query", null}};
        for (String[] b : bad) {
            try {
                WsdlExportUtil.checkWebserviceInfo(b[0], b[1], b[2]);
                fail(String.join(",", String.valueOf(b[0]), b[1], b[2]) + " accepted");
            } catch (OpenApiException expected) {
                // refused
            }
        }
    }
}

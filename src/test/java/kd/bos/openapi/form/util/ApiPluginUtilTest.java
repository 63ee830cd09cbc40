/*
 * Exercises ApiPluginUtil helpers on a form opened over an openapi_apilist record. Before each
 * test, openApi builds record 900 through data, opens a FormView on it by that id and keeps the
 * view and its model in fields. Every test therefore starts from the same four header rows, three
 * response rows and two ext rows. Each test hands the model, view, grid or operation args to one
 * helper and checks the rows, values, cancel flag or notifications left behind.
 */
package kd.bos.openapi.form.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.FormTestSupport;

/** ApiPluginUtil calls made by the operation API form (openapi_apilist), outside this project. */
public class ApiPluginUtilTest extends FormTestSupport {
    /**
     * The form opened on record 900; tests pass it to the helpers and read its notifications to
     * see which messages a helper raised.
     */
    private FormView view;
    private IDataModel model;

    @Before
    public void openApi() {
        // Header rows sit at indexes 0 to 3 in the order given, so index 3 is x-trace and index 1
        // is accessToken. Response row 203 (qty) is a level-2 child of 202 (entry) through pid.
        // The ext rows carry string values keyed by field name.
        data("openapi_apilist", "{\"id\":900,\"headerentryentity\":[{\"headername\":\"Content-Type\"},"
                + "{\"headername\":\"accessToken\"},{\"headername\":\"Idempotency-Key\"},{\"headername\":\"x-trace\"}],"
                + "\"respentryentity\":[{\"id\":201,\"respparamname\":\"billno\",\"respobjpropname\":\"billno\",\"resp_level\":1,\"pid\":0},"
                + "{\"id\":202,\"respparamname\":\"entry\",\"respobjpropname\":\"entry\",\"resp_level\":1,\"pid\":0},"
                + "{\"id\":203,\"respparamname\":\"qty\",\"respobjpropname\":\"entry.qty\",\"resp_level\":2,\"pid\":202}],"
                + "\"extentity\":[{\"ext_key\":\"maxsaveentrysize\",\"ext_value\":\"500\"},{\"ext_key\":\"pvurlformat\",\"ext_value\":\"/v2/x/{id}\"}]}");
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("openapi_apilist");
        view = new FormView(param);
        // The id must match the 900 given to data above, or the model would not hold these rows.
        view.openLoad(900L);
        model = view.getModel();
    }

    /**
     * Gives one field of each row as a string, in row order, so a whole reshaped entry can be
     * compared with a single list.
     */
    private static List<String> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    public void buildQueryEntryDataHangsTheRowsUnderDataRows() {
        DynamicObjectCollection resp = model.getEntryEntity("respentryentity");
        // The same collection must come back, so the helper rebuilds the entry in place rather
        // than returning a new one.
        assertEquals(resp, ApiPluginUtil.buildQueryEntryData("query", resp));
        // Thirteen rows are expected. The three original rows move under data.rows with their
        // property paths prefixed (billno becomes data.rows.billno, entry.qty becomes
        // data.rows.entry.qty), wrapped by the paging rows before them and data.rows and the
        // status rows after them.
        assertEquals(Arrays.asList("data", "data.filter", "data.totalCount", "data.lastPage", "data.pageNo", "data.pageSize",
                "data.rows.billno", "data.rows.entry", "data.rows.entry.qty", "data.rows", "errorCode", "message", "status"),
                column(resp, "respobjpropname"));
        // Generated rows get small ids (1 to 4, 9 to 14) while the originals keep 201 to 203, so
        // existing parent links stay valid.
        assertEquals(Arrays.asList("1", "9", "10", "11", "12", "13", "201", "202", "203", "14", "2", "3", "4"), column(resp, "id"));
        // The former top-level rows 201 and 202 (pid 0) now hang under 14, the id of data.rows;
        // 203 keeps parent 202; the paging rows and data.rows hang under 1, which is data.
        assertEquals(Arrays.asList("0", "1", "1", "1", "1", "1", "14", "14", "202", "1", "0", "0", "0"), column(resp, "pid"));
        // Rows 6 to 8 are the originals: their levels 1, 1, 2 each rise by two (data plus
        // data.rows) to 3, 3, 4.
        assertEquals(Arrays.asList(3, 3, 4), resp.subList(6, 9).stream().map(r -> r.getInt("resp_level")).collect(Collectors.toList()));
    }

    @Test
    public void checkHeaderBeforeSaveRefusesAPresetNameBelowThePresets() {
        // The untouched preset rows must pass without an exception before a name is changed.
        ApiPluginUtil.checkHeaderBeforeSave(model);
        // Row 3 is x-trace, the last header row. Renaming it to a preset-style name must make the
        // check throw an error that names it.
        model.setValue("headername", "access_token", 3);
        try {
            ApiPluginUtil.checkHeaderBeforeSave(model);
            // Reached only if the check accepted the renamed row.
            fail();
        } catch (OpenApiException e) {
            assertTrue(e.getMessage().contains("access_token"));
        }
    }

    @Test
    public void beforeDeleteHeaderKeepsThePresetRows() {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(view);
        // Selecting only row 3 (x-trace) must not cancel the delete. Adding row 1 (accessToken), a
        // preset, must cancel it. The args are reused because the first call left cancel false.
        view.selectRows("headerentryentity", 3);
        ApiPluginUtil.beforeDeleteHeader(view.<EntryGrid>getControl("headerentryentity"), model, args, view);
        assertFalse(args.isCancel());
        view.selectRows("headerentryentity", 3, 1);
        ApiPluginUtil.beforeDeleteHeader(view.<EntryGrid>getControl("headerentryentity"), model, args, view);
        assertTrue(args.isCancel());
        // Exactly one notification shows that the first, allowed delete raised none.
        assertEquals(Arrays.asList("error: 系统预置项，不能删除。"), view.getNotifications());
    }

    @Test
    public void getVisibleSysApiReadsTheParameterOncePerPage() {
        prop("sysparam.is_view_sysapi", "true");
        assertEquals("true", ApiPluginUtil.getVisibleSysApi(view));
        prop("sysparam.is_view_sysapi", "false");
        // Still true after the setting turns false: the value is read once for the page, and later
        // reads reuse it.
        assertEquals("true", ApiPluginUtil.getVisibleSysApi(view));
    }

    @Test
    public void checkGroupIsNullCancelsWithoutAGroup() {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(view);
        // The fresh record has no group, so the save must be cancelled with a tip.
        ApiPluginUtil.checkGroupIsNull(model, view, args);
        assertTrue(args.isCancel());
        assertEquals(Arrays.asList("tip: 分组不能为空。"), view.getNotifications());
        // A group record 301 is built and set. New args are needed because the earlier ones are
        // already cancelled.
        DynamicObject group = data("open_customgroup", "{\"id\":301,\"number\":\"g1\"}");
        model.setValue("group", group);
        args = new BeforeDoOperationEventArgs(view);
        ApiPluginUtil.checkGroupIsNull(model, view, args);
        assertFalse(args.isCancel());
    }

    @Test
    public void beforeLoadGetExtEntryRestoresTheExtValues() {
        ApiPluginUtil.beforeLoadGetExtEntry(model);
        // The ext value "500" arrives as the int 500, converted to the field's type; a field with
        // no ext row keeps its empty text.
        assertEquals(500, model.getValue("maxsaveentrysize"));
        assertEquals("/v2/x/{id}", model.getValue("pvurlformat"));
        assertEquals("", model.getValue("hiddenplugin"));
    }

    @Test
    public void isAllowEditAlwaysAllows() {
        assertTrue(ApiPluginUtil.isAllowEdit(model, view));
    }
}

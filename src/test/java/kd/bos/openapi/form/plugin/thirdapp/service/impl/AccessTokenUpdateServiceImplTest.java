/*
 * Runs AccessTokenUpdateServiceImpl against a new openapi_3rdapps_accesstoken form model, with two
 * users seeded for the agency-user entry. The service maps between form fields and a
 * ThirdAppEditDto: init and confirm read fields into the DTO, loadData writes the DTO held as JSON
 * in thirdAppModel back to fields, updateModel writes fields and saves, and validate and delete
 * report through OpenApiException. confirm needs thirdAppModel set and compares syspwd with
 * accesstoken_old, which init fills, so init runs first where an unchanged token matters.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.FormTestSupport;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.orm.MemoryStore;
import kd.bos.util.PasswordEncryptUtil;

/** The access-token strategy of a third-party app, called by the app's strategy form. */
public class AccessTokenUpdateServiceImplTest extends FormTestSupport {
    /**
     * Passes the complexity check in validate, while "Abcdefgh12345678", which differs only in its
     * last character, fails.
     */
    private static final String TOKEN = "Abcdefgh1234567!";
    private final AccessTokenUpdateServiceImpl service = new AccessTokenUpdateServiceImpl();
    private IDataModel model;

    @Before
    public void openForm() {
        // Ids 501 and 502 let the agency-user values resolve to stored users.
        data("bos_user", "{\"id\": 501, \"number\": \"u501\"}");
        data("bos_user", "{\"id\": 502, \"number\": \"u502\"}");
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("openapi_3rdapps_accesstoken");
        FormView view = new FormView(param);
        view.openNew();
        model = view.getModel();
    }

    /**
     * Takes alternating key and value and writes with setValue on the model directly; an odd count
     * would index past the end.
     */
    private void set(Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            model.setValue((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * null when validate passes, otherwise the exception message.
     */
    private String validateError() {
        try {
            service.validate(model);
            return null;
        } catch (OpenApiException e) {
            return e.getMessage();
        }
    }

    @Test
    public void initFillsTheDtoAndKeepsTheOldToken() {
        set("number", "app1", "syspwd", "StoredHash=", "isagencyuser", true, "agencyuser", Arrays.asList(501L, 502L),
                "jwtasymmetic", true, "securitypublickey", "KEY", "jwt_type", "2");
        ThirdAppEditDto dto = new ThirdAppEditDto();
        // syspwd goes to accessToken and into accesstoken_old; jwtasymmetic turns JWT on;
        // isenhancetoken was never set, so enhanced token is off; jwt_type "2" becomes Long 2.
        service.init(model, dto);
        assertEquals("StoredHash=", dto.getAccessToken());
        assertEquals("app1", dto.getNumber());
        assertTrue(dto.isAgencyUser() && dto.isJwtAuthEnable() && !dto.isEnhanceToken());
        assertEquals(Long.valueOf(2), dto.getJwtSignType());
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), dto.getAgencyUserMap().keySet());
        assertEquals("StoredHash=", model.getValue("accesstoken_old"));
        // no signing type chosen
        set("jwt_type", "");
        service.init(model, dto);
        assertEquals(null, dto.getJwtSignType());
    }

    @Test
    public void loadDataFillsTheFormAndAgencyUsers() {
        set("thirdAppModel", "{\"accessToken\":\"H=\",\"enhanceToken\":true,\"agencyUser\":true,\"jwtSignType\":3,"
                + "\"jwtShaKey\":\"KEY\",\"agencyUserMap\":{\"501\":1}}");
        service.loadData(model);
        // accessToken fills syspwd; jwtAuthEnable is absent, so jwtasymmetic is false; jwtSignType
        // 3 becomes "3" and the agency map keys become entry rows.
        assertEquals("H=", model.getValue("syspwd"));
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(model.getValue("isenhancetoken"),
                model.getValue("jwtasymmetic"), model.getValue("isagencyuser")));
        assertEquals("3", model.getValue("jwt_type"));
        assertEquals("KEY", model.getValue("securitypublickey"));
        assertEquals(Arrays.asList(501L), model.getEntryEntity("agencyuser").stream()
                .map(u -> u.getLong("fbasedataid.id")).collect(Collectors.toList()));
        // a new app always starts with signing type 1
        set("thirdAppModel", "{\"isNew\":\"1\",\"jwtSignType\":3}");
        service.loadData(model);
        assertEquals("1", model.getValue("jwt_type"));
        // a DTO without a signing type leaves the field empty
        set("thirdAppModel", "{}");
        service.loadData(model);
        assertTrue(StringUtil.isEmpty((String) model.getValue("jwt_type")));
    }

    @Test
    public void validateChecksTokenJwtTypeAndAgencyUsers() {
        set("thirdAppModel", "{\"accessToken\":\"\"}", "syspwd", "Abcdefgh12345678");
        // The DTO's stored token is empty, so the typed token is checked for complexity.
        assertTrue(validateError().contains("密码复杂性"));
        set("issave", "1");
        // With issave "1" the same weak token passes.
        assertEquals(null, validateError());
        set("issave", "", "syspwd", TOKEN, "jwtasymmetic", true, "jwt_type", "");
        // JWT on without a signing type is refused.
        assertTrue(validateError().contains("JWT签名策略"));
        set("jwt_type", "1", "isenhancetoken", true, "isagencyuser", true);
        // Agency users switched on with no user chosen are refused; adding 501 makes the model
        // valid.
        assertTrue(validateError().contains("代理用户"));
        set("agencyuser", Arrays.asList(501L));
        assertEquals(null, validateError());
    }

    @Test
    public void confirmEncryptsANewTokenKeepsAnUnchangedOne() {
        set("syspwd", "StoredHash=", "jwt_type", "2", "securitypublickey", "-----BEGIN PUBLIC KEY-----\nMIIB\nKEY=\n-----END PUBLIC KEY-----");
        // init copies StoredHash= into accesstoken_old, so confirm sees syspwd unchanged.
        service.init(model, new ThirdAppEditDto());
        set("thirdAppModel", "{\"number\":\"app1\",\"accessToken\":\"StoredHash=\"}");
        ThirdAppEditDto kept = service.confirm(model);
        assertEquals("StoredHash=", kept.getAccessToken());
        // The PEM header, footer and line breaks are stripped: the lines MIIB and KEY= join into
        // "MIIBKEY=".
        assertEquals("MIIBKEY=", kept.getJwtShaKey());
        assertEquals(Long.valueOf(2), kept.getJwtSignType());
        set("syspwd", TOKEN);
        ThirdAppEditDto changed = service.confirm(model);
        // A changed token is stored salted and encrypted; the assertion relies on equal output for
        // equal input.
        assertEquals(PasswordEncryptUtil.getEncryptePasswordWithSalt(TOKEN), changed.getAccessToken());
        // confirm also writes the DTO back into thirdAppModel as JSON.
        assertEquals(JSON.toJSONString(changed), model.getValue("thirdAppModel"));
        // clearing the token stores it empty
        set("syspwd", "");
        assertEquals("", service.confirm(model).getAccessToken());
        // the stored token typed again keeps its encrypted form; JWT off without a signing type
        String stored = PasswordEncryptUtil.getEncryptePasswordWithSalt(TOKEN);
        set("accesstoken_old", stored, "syspwd", TOKEN, "jwtasymmetic", false, "jwt_type", "");
        ThirdAppEditDto retyped = service.confirm(model);
        assertEquals(stored, retyped.getAccessToken());
        // JWT off with an empty type leaves the signing type null.
        assertEquals(null, retyped.getJwtSignType());
    }

    @Test
    public void updateModelWritesTheFieldsAndSaves() {
        ThirdAppEditDto dto = JSON.parseObject("{\"accessToken\":\"H=\",\"enhanceToken\":true,\"jwtAuthEnable\":true,"
                + "\"jwtShaKey\":\"KEY\",\"jwtSignType\":3,\"strategyId\":7}", ThirdAppEditDto.class);
        // The fields are written as text on save, e.g. strategyId 7 becomes strategytype "7" and
        // true becomes "true".
        service.updateModel(model, dto);
        DynamicObject saved = MemoryStore.load("openapi_3rdapps_accesstoken", model.getDataEntity().getPkValue());
        assertEquals("H=|true|true|KEY|3|7", String.join("|", saved.getString("syspwd"), saved.getString("isenhancetoken"),
                saved.getString("jwtasymmetic"), saved.getString("securitypublickey"), saved.getString("jwt_type"),
                saved.getString("strategytype")));
    }

    @Test
    public void deleteIsRefused() {
        try {
            service.delete(model, "7");
            fail();
        } catch (OpenApiException e) {
            // Deletion is refused with an exception, here for strategy "7".
            assertTrue(e.getMessage().contains("不允许删除"));
        }
    }

    @Test
    public void confirmWithoutAppDataFails() {
        set("syspwd", TOKEN);
        try {
            // thirdAppModel was never set, so confirm throws instead of returning a DTO.
            service.confirm(model);
            fail();
        } catch (OpenApiException e) {
            assertEquals("第三方应用信息为空。", e.getMessage());
        }
    }
}

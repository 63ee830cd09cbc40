/*
 * Ensures the third-party app record used for API tests exists. `checkIsHasApitest3rdApp` looks up
 * the `openapi_3rdapps` row that has the fixed test number and classes it by its appid into one of
 * three status strings. `createUnittestApp` runs that check first and saves a new record only on
 * `no3rdApp`, so it leaves any existing record with the test number alone, whatever its appid.
 */
package kd.bos.openapi.form.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * API测试使用的第三方应用（openapi_unittest）
 */
public class OpenApiTestUtil {

	/**
	 * 第三方应用实体
	 */
	public static final String ENTITY_3RDAPPS = "openapi_3rdapps";
	/**
	 * 测试应用编码
	 */
	public static final String UNITTEST_NUMBER = "openapi_unittest";
	/**
	 * 测试应用固定的appid
	 */
	public static final String UNITTEST_APPID = "openapi_unittest_app";

	/**
	 * Status strings returned by `checkIsHasApitest3rdApp`; `createUnittestApp` compares against
	 * `NO_3RD_APP`.
	 */
	public static final String NO_3RD_APP = "no3rdApp";
	public static final String HAS_SELF_3RD_APP = "hasSelf3rdApp";
	public static final String HAS_TEST_3RD_APP = "hasTest3rdApp";

	/**
	 * 检查测试应用：不存在为no3rdApp；同编码的应用appid不是测试appid为hasSelf3rdApp；否则hasTest3rdApp
	 */
	public String checkIsHasApitest3rdApp() {
		// A null result means no record carries the test number.
		DynamicObject app = QueryServiceHelper.queryOne(ENTITY_3RDAPPS, "id,number,appid",
				new QFilter("number", "=", UNITTEST_NUMBER).toArray());
		if (app == null) {
			return NO_3RD_APP;
		}
		// Calling equals on the constant keeps a null appid from throwing; a null or any other
		// appid counts as `hasSelf3rdApp`.
		return UNITTEST_APPID.equals(app.getString("appid")) ? HAS_TEST_3RD_APP : HAS_SELF_3RD_APP;
	}

	/**
	 * 不存在测试应用时创建
	 */
	public void createUnittestApp() {
		// Both found states return here, so an existing record is neither overwritten nor joined
		// by a second one.
		if (!NO_3RD_APP.equals(checkIsHasApitest3rdApp())) {
			return;
		}
		DynamicObject app = new DynamicObject(DynamicObjectType.of(ENTITY_3RDAPPS));
		app.set("number", UNITTEST_NUMBER);
		app.set("name", ResManager.loadKDString("API测试应用", "OpenApiTestUtil_0", "bos-open-formplugin"));
		app.set("appid", UNITTEST_APPID);
		SaveServiceHelper.save(new DynamicObject[]{app});
	}
}

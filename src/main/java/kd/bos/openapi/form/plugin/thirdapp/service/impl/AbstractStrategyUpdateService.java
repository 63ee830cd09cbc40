/*
 * Shared helpers for the strategy edit services: loadThirdApp parses the edit data from the
 * model's thirdAppModel text, save writes the strategy type and persists the model's data entity,
 * and encode reduces a public key to its Base64 body.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 认证策略编辑服务的公共方法
 */
public abstract class AbstractStrategyUpdateService implements StrategyUpdateService {

	/**
	 * 编辑数据（JSON）字段
	 */
	protected static final String KEY_THIRD_APP_MODEL = "thirdAppModel";
	/**
	 * 认证策略类型字段
	 */
	protected static final String KEY_STRATEGY_TYPE = "strategytype";

	/**
	 * 读取thirdAppModel中的编辑数据，为空时抛出异常
	 */
	protected ThirdAppEditDto loadThirdApp(IDataModel model) {
		String json = (String) model.getValue(KEY_THIRD_APP_MODEL);
		// An empty value throws a data-invalid OpenApiException instead of being parsed.
		if (StringUtil.isEmpty(json)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("第三方应用信息为空。", "AbstractStrategyUpdateService_0", "bos-open-formplugin"));
		}
		return JSON.parseObject(json, ThirdAppEditDto.class);
	}

	/**
	 * 设置认证策略类型并保存
	 */
	protected void save(IDataModel model, Long strategyTypeId) {
		model.setValue(KEY_STRATEGY_TYPE, strategyTypeId);
		// The data entity is saved as a one-element array after the type is set, so the new type
		// is part of what is stored.
		SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
	}

	/**
	 * 公钥只保留Base64内容：去掉PEM首尾行及所有空白
	 */
	protected String encode(String key) {
		if (StringUtil.isEmpty(key)) {
			return key;
		}
		// A key with BEGIN and END PUBLIC KEY lines keeps only its Base64 body, joined into one
		// line with every space and line break removed.
		return key.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
	}
}

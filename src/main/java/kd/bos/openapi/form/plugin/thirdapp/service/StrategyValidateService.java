package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 第三方应用认证策略的校验服务
 */
public interface StrategyValidateService {

	/**
	 * 校验策略表单，不通过时抛出异常
	 */
	void validate(IDataModel model);
}

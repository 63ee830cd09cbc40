package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;

/**
 * 第三方应用认证策略的编辑服务
 */
public interface StrategyUpdateService {

	/**
	 * 第三方应用表单数据 -> 编辑数据
	 */
	void init(IDataModel model, ThirdAppEditDto thirdAppEditDto);

	/**
	 * 编辑数据（thirdAppModel） -> 策略表单
	 */
	void loadData(IDataModel model);

	/**
	 * 确认策略表单，返回更新后的编辑数据
	 */
	ThirdAppEditDto confirm(IDataModel model);

	/**
	 * 编辑数据写回第三方应用并保存
	 */
	void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto);

	/**
	 * 删除认证策略
	 */
	void delete(IDataModel model, String thirdAppStrategyId);
}

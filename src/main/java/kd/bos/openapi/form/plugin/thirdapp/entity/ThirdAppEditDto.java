/*
 * Holds a third-party app's authentication strategy edit data as a plain bean, so fastjson can
 * build it from the JSON text kept in thirdAppModel (AbstractStrategyUpdateService.loadThirdApp),
 * and the strategy services can pass it between init, confirm and updateModel. Each private field
 * has one getter and setter pair, through which fastjson maps JSON keys; when a key is absent, the
 * boolean flags stay false and the object fields null.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.util.Map;

/**
 * 第三方应用认证策略编辑数据（以JSON保存在策略表单的thirdAppModel中）
 */
public class ThirdAppEditDto {

	/**
	 * AccessToken认证密钥
	 */
	private String accessToken;
	/**
	 * 第三方应用编码
	 */
	private String number;
	/**
	 * 是否增强型Token
	 */
	private boolean enhanceToken;
	/**
	 * 是否启用代理用户控制
	 */
	private boolean agencyUser;
	/**
	 * 是否启用JWT非对称签名
	 */
	private boolean jwtAuthEnable;
	/**
	 * JWT公钥
	 */
	private String jwtShaKey;
	/**
	 * JWT签名策略
	 */
	private Long jwtSignType;
	/**
	 * 代理用户id -> 1
	 */
	private Map<Long, Integer> agencyUserMap;
	/**
	 * 是否新建，"1"为新建
	 */
	private String isNew;
	/**
	 * 认证策略类型id
	 */
	private Long strategyId;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isEnhanceToken() {
		return enhanceToken;
	}

	public void setEnhanceToken(boolean enhanceToken) {
		this.enhanceToken = enhanceToken;
	}

	public boolean isAgencyUser() {
		return agencyUser;
	}

	public void setAgencyUser(boolean agencyUser) {
		this.agencyUser = agencyUser;
	}

	public boolean isJwtAuthEnable() {
		return jwtAuthEnable;
	}

	public void setJwtAuthEnable(boolean jwtAuthEnable) {
		this.jwtAuthEnable = jwtAuthEnable;
	}

	public String getJwtShaKey() {
		return jwtShaKey;
	}

	public void setJwtShaKey(String jwtShaKey) {
		this.jwtShaKey = jwtShaKey;
	}

	public Long getJwtSignType() {
		return jwtSignType;
	}

	public void setJwtSignType(Long jwtSignType) {
		this.jwtSignType = jwtSignType;
	}

	public Map<Long, Integer> getAgencyUserMap() {
		return agencyUserMap;
	}

	public void setAgencyUserMap(Map<Long, Integer> agencyUserMap) {
		this.agencyUserMap = agencyUserMap;
	}

	/**
	 * Named getIsNew, so the property and JSON key are isNew, unlike the boolean flags whose
	 * is-getters give keys without the prefix.
	 */
	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public Long getStrategyId() {
		return strategyId;
	}

	public void setStrategyId(Long strategyId) {
		this.strategyId = strategyId;
	}
}

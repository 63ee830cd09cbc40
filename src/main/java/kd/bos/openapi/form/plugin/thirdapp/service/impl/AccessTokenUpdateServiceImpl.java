/*
 * Moves the AccessToken strategy settings of a third-party app between the form model and a
 * ThirdAppEditDto. init copies form values into the DTO and keeps the current syspwd in
 * accesstoken_old. loadData fills the form from the DTO returned by loadThirdApp. confirm runs
 * validate, then builds the DTO with the token encrypted, and stores its JSON in thirdAppModel;
 * updateModel writes a DTO back and calls save. confirm relies on accesstoken_old, so init must
 * have run first. Deleting this strategy is always refused.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;
import kd.bos.util.PasswordEncryptUtil;

/**
 * @Descriptions: AccessToken认证更新服务实现类
 */
public class AccessTokenUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    private static final Log log = LogFactory.getLog(AccessTokenUpdateServiceImpl.class);

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        thirdAppEditDto.setAccessToken((String) model.getValue("syspwd"));
        thirdAppEditDto.setNumber(D.s(model.getValue("number")));
        thirdAppEditDto.setEnhanceToken(D.x(model.getValue("isenhancetoken")));
        thirdAppEditDto.setAgencyUser(D.x(model.getValue("isagencyuser")));
        DynamicObjectCollection agencyUsers = model.getEntryEntity("agencyuser");
        // Remembers the token as shown when editing starts. confirm compares against it to tell an
        // unchanged, already encrypted value from a newly typed one.
        model.setValue("accesstoken_old", model.getValue("syspwd"));
        thirdAppEditDto.setJwtAuthEnable(D.x(model.getValue("jwtasymmetic")));
        thirdAppEditDto.setJwtShaKey((String)model.getValue("securitypublickey"));
        String jwtType = (String) model.getValue("jwt_type");
        // An empty jwt_type becomes null. Any other value must parse as a long, or Long.valueOf
        // throws NumberFormatException.
        thirdAppEditDto.setJwtSignType(StringUtil.isEmpty(jwtType) ? null : Long.valueOf(jwtType));
        if(null!= agencyUsers){
            Map<Long, Integer> agencyUserMap = new HashMap<>();
            // Each agency user row maps its base data id to 1, so duplicate ids collapse into one
            // key.
            agencyUsers.forEach(dynamicObject -> agencyUserMap.put(dynamicObject.getLong("fbasedataid.id"), 1));
            thirdAppEditDto.setAgencyUserMap(agencyUserMap);
        }
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        // accessToken
        model.setValue("syspwd", thirdAppEditDto.getAccessToken());
        // Booleans are written as "1"/"0" strings; init reads these fields back through D.x.
        model.setValue("isenhancetoken",thirdAppEditDto.isEnhanceToken()?"1":"0");
        model.setValue("jwtasymmetic", thirdAppEditDto.isJwtAuthEnable()?"1":"0");
        // A new app (getIsNew "1") defaults the sign type to "1". Otherwise the stored sign type
        // is shown as a string, through D.s.
        model.setValue("jwt_type", "1".equals(thirdAppEditDto.getIsNew())? "1":D.s(thirdAppEditDto.getJwtSignType()));
        model.setValue("securitypublickey", thirdAppEditDto.getJwtShaKey());
        model.setValue("isagencyuser",thirdAppEditDto.isAgencyUser());
        if(null!=thirdAppEditDto.getAgencyUserMap() && thirdAppEditDto.getAgencyUserMap().size()>0){
            // 构造代理用户entry
            DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("agencyuser");
            DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
            for (Map.Entry<Long, Integer> user : thirdAppEditDto.getAgencyUserMap().entrySet() ) {
                // One row per map key, with only fbasedataid_id set. Rows are appended to whatever
                // the entry already holds, and updateEntryCache publishes the result to the form.
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set("fbasedataid_id",user.getKey());
                dynamicObjectCollection.add(dynamicObject);
            }
            model.updateEntryCache(dynamicObjectCollection);
        }
    }

    @Override
    public void validate(IDataModel model) {
        if (model == null) {
            // A null model skips every check, so confirm continues with no validation.
            return;
        }
        // When issave is "1", the token complexity check below is skipped.
        String isSave = D.s(model.getValue("issave"));
        /* 校验密码复杂长度 */
        String accessToken = (String) model.getValue("syspwd");
        String accessTokenOld = "";
        try{
            ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
            accessTokenOld = thirdAppEditDto.getAccessToken();
        }catch (Exception e){
            log.info("add new error："+e.getMessage(),e);
            // If the stored app cannot be loaded, the typed token counts as unchanged, so the
            // complexity check is skipped.
            accessTokenOld = accessToken;
        }
        // Checks only a changed, non-blank token. The pattern requires 16 to 50 characters and
        // rejects values that lack any of these four groups: an uppercase letter, a lowercase
        // letter, a digit, or a character outside [A-Za-z0-9_].
        if(!"1".equalsIgnoreCase(isSave) && !accessTokenOld.equals(accessToken)
                && StringUtils.isNotBlank(accessToken) &&
                !accessToken.matches("^(?![A-Za-z0-9_]+$)(?![a-z0-9_\\W]+$)(?![A-Za-z_\\W]+$)(?![A-Z0-9_\\W]+$)[a-zA-Z0-9_\\W]{16,50}$")) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "AccessToken认证密钥不符合密码复杂性及长度要求（16~50位字符，大小写及数字、特殊符号混合）。"
                    , "OpenApi3rdappsPlugin_2", "bos-open-formplugin"));
        }

        Boolean jwtEnable = D.x(model.getValue("jwtasymmetic"));
        String jwtType = D.s(model.getValue("jwt_type"));
        // If JWT is enabled, a sign type is required.
        if(jwtEnable && StringUtil.isEmpty(jwtType)){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "启用JWT Token后，需要选择JWT签名策略。", "AccessTokenUpdateServiceImpl_0", "bos-open-formplugin"));
        }

        // 启用增强型Token时，需要先启用代理用户控制。
        Boolean isEnhanceToken = D.x(model.getValue("isenhancetoken"));
        // An enhanced token requires isagencyuser to be true and at least one agency user to be
        // maintained.
        if(isEnhanceToken && (!(Boolean) model.getValue("isagencyuser")
                || model.getValue("agencyuser") == null
                || ((MulBasedataDynamicObjectCollection)model.getValue("agencyuser")).isEmpty())){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "使用增强型Token认证，必须先启用代理用户控制并维护接口代理用户。", "AccessTokenUpdateServiceImpl_1", "bos-open-formplugin"));
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        // Runs validation first, so an invalid form throws before any DTO or encrypted token is
        // built.
        validate(model);
        ThirdAppEditDto thirdAppEditDto = loadThirdApp(model);
        /*加密存储AccessToken*/
        String accessToken = (String) model.getValue("syspwd");
        String accessTokenOld = (String) model.getValue("accesstoken_old");
        String encrypted = "";
        // Because && binds tighter than ||, the value is kept as is when both are empty or when it
        // equals the old value; when the old value is its encrypted form, the old value is kept. A
        // new non-empty value is encrypted, and clearing an existing token stores "".
        if(StringUtil.isEmpty(accessToken) && StringUtil.isEmpty(accessTokenOld)
                || accessTokenOld.equals(accessToken)){
            encrypted = accessToken;
        }else if(accessTokenOld.equals(PasswordEncryptUtil.getEncryptePasswordWithSalt(accessToken))){
            encrypted = accessTokenOld;
        }else if(StringUtil.isNotEmpty(accessToken)){
            encrypted = PasswordEncryptUtil.getEncryptePasswordWithSalt(accessToken);
        }
        thirdAppEditDto.setAccessToken(encrypted);
        boolean isEnhanceToken= D.x(model.getValue("isenhancetoken"));
        // Overwrites the DTO flag only when the form value differs; the result matches an
        // unconditional set.
        if(isEnhanceToken != thirdAppEditDto.isEnhanceToken()){
            thirdAppEditDto.setEnhanceToken(isEnhanceToken);
        }

        thirdAppEditDto.setJwtAuthEnable(D.x(model.getValue("jwtasymmetic")));
        // 非对称公钥
        thirdAppEditDto.setJwtShaKey(encode((String)model.getValue("securitypublickey")));
        String jwtType = (String) model.getValue("jwt_type");
        thirdAppEditDto.setJwtSignType(StringUtil.isEmpty(jwtType) ? null : Long.valueOf(jwtType));
        // The serialized DTO, including the encrypted token, is stored on the form for later steps
        // to read.
        model.setValue("thirdAppModel", JSON.toJSONString(thirdAppEditDto));
        return thirdAppEditDto;
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        Long strategyTypeId = thirdAppEditDto.getStrategyId();
        // The DTO's token, normally the encrypted value set in confirm, becomes the form's syspwd.
        // The next init then copies it into accesstoken_old.
        model.setValue("syspwd", thirdAppEditDto.getAccessToken());
        model.setValue("isenhancetoken", thirdAppEditDto.isEnhanceToken()?"1":"0");
        model.setValue("securitypublickey", thirdAppEditDto.getJwtShaKey());
        model.setValue("jwtasymmetic", thirdAppEditDto.isJwtAuthEnable()?"1":"0");
        // Writes the sign type as the DTO's Long. loadData and init use String values for this
        // field instead.
        model.setValue("jwt_type", thirdAppEditDto.getJwtSignType());
        save(model, strategyTypeId);
    }

    @Override
    public void delete(IDataModel model, String thirdAppStrategyId) {
        // Always throws, whatever strategy id is passed.
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                "AccessToken认证策略不允许删除。", "ThirdAppPlugin_8", "bos-open-formplugin"));
    }
}

package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Validator for the user save operation, told the caller's source by UserSaveServicePlugin.
 * <p>
 * Rule: a user needs a number and a name. The number names the user in the messages and logs of
 * the user operations and is its member id in the cloud sync; the name is what Yzj and the cloud
 * platform show. No rule here depends on the source.
 */
public class UserSaveValidator extends AbstractValidator {

    /** 调用来源 */
    private String source;

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void validate() {
        // Users are checked one by one, so a user without a number or name does not stop the
        // others.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject user = dataEntity.getDataEntity();
            // The message names no user, because the number may be the very field that is missing.
            if (StringUtils.isBlank(user.getString("number")) || StringUtils.isBlank(user.getString("name"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写用户的工号和姓名。",
                        "UserSaveValidator_0", "bos-sec-user"));
            }
        }
    }
}

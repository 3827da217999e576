package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
 * Validator that UserOperPlugin adds to every user operation.
 * <p>
 * Rule: a user must have a user type (a usertypes row, or else the usertype field). The steps after
 * it sort users by their types (partner users, staff users for the licence and Yzj), which is why
 * UserOperPlugin prepares both fields.
 */
public class UserOperationValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each failing user gets its own message and is kept out, while the other users of the
        // batch go on.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject user = dataEntity.getDataEntity();
            // The type may be in either place, so only a user with neither is refused.
            if (CollectionUtils.isEmpty(user.getDynamicObjectCollection("usertypes"))
                    && StringUtils.isBlank(user.getString("usertype"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("用户“%s”没有用户类型。",
                        "UserOperationValidator_0", "bos-sec-user"), user.getString("number")));
            }
        }
    }
}

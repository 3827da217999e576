package kd.bos.sec.user;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.yzj.interfaces.IYzjUserService;

/**
 * Validator for the user save operation that checks users against the Yzj user service.
 * <p>
 * Rule: when users are synced to Yzj (sync mode 3), a staff user (user type 1) without a Yzj openid
 * needs a phone number, because Yzj finds such a user by its phone (as UserOperPlugin does).
 */
public class UserSyncYzjValidator extends AbstractValidator {

    /** 同步到云之家的同步方式 */
    private static final int SYNC_MODE_YZJ = 3;

    /**
     * Given by the caller; its config decides whether the rule applies at all.
     */
    private final IYzjUserService yzjUserService;

    public UserSyncYzjValidator(IYzjUserService yzjUserService) {
        this.yzjUserService = yzjUserService;
    }

    @Override
    public void validate() {
        // In any other sync mode no phone is needed, so nothing is checked.
        if (yzjUserService.getConfig().getSyncMode() != SYNC_MODE_YZJ) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject user = dataEntity.getDataEntity();
            // A user that already has an openid is bound in Yzj and is found by it, so it needs no
            // phone.
            if (UserUtils.checkUserType(user, 1L) && StringUtils.isBlank(user.getString("useropenid"))
                    && StringUtils.isBlank(user.getString("phone"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("用户“%s”同步到云之家需要手机号码。",
                        "UserSyncYzjValidator_0", "bos-sec-user"), user.getString("number")));
            }
        }
    }
}

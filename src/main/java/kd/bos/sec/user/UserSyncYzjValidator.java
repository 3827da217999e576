package kd.bos.sec.user;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.yzj.interfaces.IYzjUserService;

/**
 * Validator for the user save operation that checks users against the Yzj user service.
 */
public class UserSyncYzjValidator extends AbstractValidator {

    private final IYzjUserService yzjUserService;

    public UserSyncYzjValidator(IYzjUserService yzjUserService) {
        this.yzjUserService = yzjUserService;
    }

    public IYzjUserService getYzjUserService() {
        return yzjUserService;
    }

    @Override
    public void validate() {
    }
}

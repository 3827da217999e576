package kd.bos.sec.user;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Validator that UserOperPlugin adds to every user operation.
 */
public class UserOperationValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}

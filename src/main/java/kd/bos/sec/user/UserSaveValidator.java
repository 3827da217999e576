package kd.bos.sec.user;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Validator for the user save operation, told the caller's source by UserSaveServicePlugin.
 */
public class UserSaveValidator extends AbstractValidator {

    /** 调用来源 */
    private String source;

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void validate() {
    }
}

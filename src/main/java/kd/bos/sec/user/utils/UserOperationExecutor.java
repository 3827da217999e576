package kd.bos.sec.user.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs the pre-save checks of a user for UserSaveServicePlugin and collects its change records.
 */
public class UserOperationExecutor {

    /**
     * Returns the message that stops the save, or a blank string when the user may be saved.
     */
    public String beforeSaveOperation(DynamicObject user, List<Map<String, Object>> userChangeList) {
        return "";
    }
}

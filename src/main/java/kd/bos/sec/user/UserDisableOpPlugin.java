package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Operation plugin of the user disable operation (subscriberdisable). Marks the selected users as
 * disabled (change type "13") on the operation's own entities, which the operation then stores.
 */
public class UserDisableOpPlugin extends UserOperPlugin {

    /** 用户禁用 */
    private static final String CHANGE_TYPE_USER_DISABLE = "13";

    /**
     * The fields that genSelectedUserChangeInfo sets on its reloaded users when disabling; the
     * loop below copies each of them onto the operation's own entity.
     */
    private static final String[] DISABLE_FIELDS = {"isforbidden", "userdisablerid", "userdisabletime"};

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Null when there is no user to change; the operation then goes on with its entities
        // untouched.
        DynamicObject[] users = genSelectedUserChangeInfo(e, CHANGE_TYPE_USER_DISABLE, false, new ArrayList<>(), null);
        if (users == null) {
            return;
        }
        // Keyed by primary key so that each row of the operation finds its reloaded copy.
        Map<Object, DynamicObject> disabledUsers = new HashMap<>(users.length);
        for (DynamicObject user : users) {
            disabledUsers.put(user.getPkValue(), user);
        }
        // The disable fields were set on reloaded copies; the operation stores its own entities.
        for (ExtendedDataEntity row : e.getValidExtDataEntities()) {
            DynamicObject user = row.getDataEntity();
            DynamicObject disabledUser = disabledUsers.get(user.getPkValue());
            for (String field : DISABLE_FIELDS) {
                user.set(field, disabledUser.get(field));
            }
        }
    }
}

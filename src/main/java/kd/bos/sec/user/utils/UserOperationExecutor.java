package kd.bos.sec.user.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs the pre-save checks of a user for UserSaveServicePlugin and collects its change records.
 */
public class UserOperationExecutor {

    /** 用户变更类型：新增 */
    private static final String CHANGE_TYPE_ADD = "1";

    /** 用户变更类型：修改 */
    private static final String CHANGE_TYPE_UPDATE = "2";

    /**
     * Returns the message that stops the save, or a blank string when the user may be saved. A user
     * loaded from the database that is no longer stored (deleted since) stops the save; otherwise its
     * change record (added or changed) goes into userChangeList.
     */
    public String beforeSaveOperation(DynamicObject user, List<Map<String, Object>> userChangeList) {
        // A user loaded from the database is an update; any other is an add.
        boolean isUpdate = user.getDataEntityState().getFromDatabase();
        // Looked up by id in the database, since the loaded copy may outlive its row.
        if (isUpdate && QueryServiceHelper.queryOne("bos_user", "id",
                new QFilter[]{new QFilter("id", "=", user.getPkValue())}) == null) {
            return String.format(ResManager.loadKDString("用户“%s”已被删除，不能保存。", "UserOperationExecutor_0",
                    "bos-sec-user"), user.getString("number"));
        }
        // Reached only when the save goes on, so a stopped user leaves no change record.
        userChangeList.add(UserOperationUtils.genUserChange(user, isUpdate ? CHANGE_TYPE_UPDATE : CHANGE_TYPE_ADD));
        // The blank string tells the caller to go on.
        return "";
    }
}

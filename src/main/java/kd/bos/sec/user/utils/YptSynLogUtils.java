package kd.bos.sec.user.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Helpers for the logs of users that failed to sync to the cloud platform.
 */
public class YptSynLogUtils {

    private static final String ENTITY_USER_SYN_FAIL_LOG = "bos_user_syntoyptfaillog";

    private YptSynLogUtils() {
    }

    /**
     * Deletes the sync failure logs of the given users.
     */
    public static void deleteLogByUserIds(List<Long> userIds) {
        // Null or empty deletes nothing, and no empty "in" filter is sent.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // One delete for all users; users without a log are simply not matched.
        DeleteServiceHelper.delete(ENTITY_USER_SYN_FAIL_LOG, new QFilter[]{new QFilter("user", "in", userIds)});
    }
}

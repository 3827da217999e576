// Stand-in for the platform's user cache: the main org of each user, refreshed from the stored user.
package kd.bos.user.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.logging.LogFactory;

public final class UserCache {
    // user id -> main org id (0 when the user has no department); host side can read it.
    public static final Map<String, Long> MAIN_ORG = new ConcurrentHashMap<>();

    private UserCache() {
    }

    // Caches the given main org, or (null) the department of the user's first post row in the store.
    public static void updateUserMainOrgIdCache(String userId, Long mainOrgId) {
        long org = mainOrgId == null ? 0L : mainOrgId;
        if (mainOrgId == null) {
            DynamicObject user = Store.get("bos_user", userId);
            DynamicObjectCollection rows = user == null || user.getDataEntityType().getProperty("entryentity") == null
                    ? null : user.getDynamicObjectCollection("entryentity");
            org = rows == null || rows.isEmpty() ? 0L : DynamicObject.toLong(rows.get(0).get("dpt_id"));
        }
        MAIN_ORG.put(userId, org);
        LogFactory.getLog(UserCache.class).info("user cache: main org of user {} is {}", userId, org);
    }
}

// Stand-in for the platform's permission service: admins (perm_admin) and granted permission items (perm_userperm) from the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    public static final String ADMIN = "perm_admin";
    public static final String USER_PERM = "perm_userperm";

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return Store.find(ADMIN, new QFilter("user", "=", userId)).length > 0;
    }

    // The orgs the admin manages in the view: every org, or the charge orgs (with their lower orgs where
    // the row says so, or for all rows when includeSub). A non-admin manages none.
    public static HasPermOrgResult getAdminChargeOrgWithParaMap(long userId, String viewNumber, boolean includeSub, Map<String, Object> paraMap) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject admin : Store.find(ADMIN, new QFilter("user", "=", userId))) {
            if (admin.getBoolean("allorg")) {
                return new HasPermOrgResult(true, List.of());
            }
            for (DynamicObject row : admin.getDynamicObjectCollection("orgentry")) {
                long org = DynamicObject.toLong(row.get("org_id"));
                if (includeSub || row.getBoolean("includesub")) {
                    orgs.addAll(OrgViewUtils.getSubOrgIdIncludeGrand(viewNumber, List.of(org), true, null));
                } else {
                    orgs.add(org);
                }
            }
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    // Whether the user was granted the permission item on the entity (in that app, or in any app when the grant names none).
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        for (DynamicObject grant : Store.find(USER_PERM, new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId))) {
            String app = grant.getString("appid");
            if (app == null || app.isEmpty() || app.equals(appId)) {
                return true;
            }
        }
        return false;
    }

    // Host side: makes the user an admin of every org, or of the given orgs (with their lower orgs when includeSub).
    public static DynamicObject grantAdmin(long userId, boolean allOrg, Collection<Long> orgIds, boolean includeSub) {
        DynamicObject admin = new DynamicObject(EntityMetadataCache.getDataEntityType(ADMIN));
        admin.set("user", userId);
        admin.set("allorg", allOrg);
        for (Long org : orgIds == null ? List.<Long>of() : orgIds) {
            DynamicObject row = admin.getDynamicObjectCollection("orgentry").addNew();
            row.set("org", org);
            row.set("includesub", includeSub);
        }
        return Store.save(admin);
    }

    // Host side: grants the user a permission item on an entity (appId blank: in any app).
    public static DynamicObject grantPermission(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject grant = new DynamicObject(EntityMetadataCache.getDataEntityType(USER_PERM));
        grant.set("user", userId);
        grant.set("appid", appId);
        grant.set("entity", entityNum);
        grant.set("permitem", permItemId);
        return Store.save(grant);
    }
}

// Stand-in for the platform's user helpers: user types and user filters, from the stored records.
package kd.bos.base.utils.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class UserUtils {
    private UserUtils() {
    }

    // Whether one of the user's types (usertypes rows, else the comma-separated usertype) is typeId.
    public static boolean checkUserType(DynamicObject user, Long typeId) {
        DynamicObjectCollection rows = user.getDynamicObjectCollection("usertypes");
        for (DynamicObject row : rows) {
            if (DynamicObject.toLong(row.get("fbasedataid_id")) == typeId) {
                return true;
            }
        }
        String types = rows.isEmpty() ? user.getString("usertype") : null;
        for (String t : types == null ? new String[0] : types.split(",")) {
            if (t.trim().equals(String.valueOf(typeId))) {
                return true;
            }
        }
        return false;
    }

    // Ids of the enabled user types of the category (null: every category), in a list the caller may change.
    public static List<Long> getUserTypeByCategory(String category) {
        List<Long> ids = new ArrayList<>();
        QFilter enabled = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = category == null ? enabled.toArray() : new QFilter[]{enabled, new QFilter("category", "=", category)};
        for (DynamicObject type : Store.find("bos_usertype", filters)) {
            ids.add(DynamicObject.toLong(type.getPkValue()));
        }
        return ids;
    }

    // Users having one of the types; null when no type list is given.
    public static QFilter getUserTypesLikeFilter(List<Long> userTypeIds) {
        return userTypeIds == null ? null : new QFilter("usertypes.fbasedataid", "in", new ArrayList<>(userTypeIds));
    }

    // Users that do not have the type.
    public static QFilter getUserTypeJoinNotEqualsFilter(String userTypeId) {
        List<Long> having = new ArrayList<>();
        for (DynamicObject user : Store.find("bos_user", new QFilter("usertypes.fbasedataid", "=", Long.valueOf(userTypeId)))) {
            having.add(DynamicObject.toLong(user.getPkValue()));
        }
        return new QFilter("id", "not in", having);
    }

    // Users whose department is one the admin manages; null when the user is no admin or manages every org.
    public static QFilter getAdminChargeUsersFilter(long userId, ListShowParameter listShowParameter, IPageCache pageCache) {
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            return null;
        }
        HasPermOrgResult orgs = PermissionServiceHelper.getAdminChargeOrgWithParaMap(userId, "01", false, null);
        return orgs.hasAllOrgPerm() ? null : new QFilter("entryentity.dpt", "in", orgs.getHasPermOrgs());
    }
}

package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.task.SynDingTalkTask;
import kd.bos.sec.user.task.SynUserTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * Shared helpers of the user operations, tasks and list plugins.
 */
public class UserOperationUtils {

    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    private static final String ENTITY_USER_CHANGE = "bos_user_change";
    private static final String PARAM_IS_ORG_BASE_ADMIN = "isOrgBaseAdmin";
    private static final String CACHE_ADMIN_CHARGE_ORGS = "adminChargeOrgs";

    private UserOperationUtils() {
    }

    /**
     * Writes the user change records collected during an operation: one bos_user_change record per
     * map, whose keys are its fields. Each record names its own user; the operation's first user is
     * not needed for that.
     */
    public static void saveUserChange(DynamicObject user, List<Map<String, Object>> userChangeList) {
        // A null or empty list writes nothing.
        if (userChangeList == null || userChangeList.isEmpty()) {
            return;
        }
        DynamicObject[] userChanges = new DynamicObject[userChangeList.size()];
        for (int i = 0; i < userChanges.length; i++) {
            userChanges[i] = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_CHANGE);
            // Each map key is a field of bos_user_change, e.g. "changetype" set to "2" for an
            // update.
            userChangeList.get(i).forEach(userChanges[i]::set);
        }
        // One save for all records.
        SaveServiceHelper.save(userChanges);
    }

    /**
     * Builds the change record of a user for the given change type, with the current user as changer.
     * The user itself is kept, so a new user's id is read when the record is written.
     */
    public static Map<String, Object> genUserChange(DynamicObject user, String changeType) {
        Map<String, Object> userChange = new HashMap<>(8);
        userChange.put("user", user);
        userChange.put("number", user.getString("number"));
        userChange.put("name", user.getString("name"));
        userChange.put("changetype", changeType);
        // The changer is whoever runs the operation, e.g. user 9 in the tests.
        userChange.put("changer", RequestContext.get().getCurrUserId());
        userChange.put("changetime", new Date());
        return userChange;
    }

    /**
     * Builds the Yzj user model of a user: its openid, name, phone and email.
     */
    public static YzjUserModel genUserModel(DynamicObject user) {
        YzjUserModel userModel = new YzjUserModel();
        // The openid may be blank for a user that is not bound yet.
        userModel.setOpenId(user.getString("useropenid"));
        userModel.setName(user.getString("name"));
        userModel.setPhone(user.getString("phone"));
        userModel.setEmail(user.getString("email"));
        return userModel;
    }

    /**
     * Pushes users to DingTalk.
     */
    public static void synDing() {
        // Runs in the caller's thread and returns only after every user has been handled.
        new SynDingTalkTask().run();
    }

    /**
     * Pushes users to WeChat Work.
     */
    public static void synWxqyh(IFormView view) {
        // The view is told of a failure.
        new SynDingTalkTask(SynUserTypeEnum.WXQYH, view).run();
    }

    /**
     * Pushes users to WeLink.
     */
    public static void synWeLink(IFormView view) {
        new SynDingTalkTask(SynUserTypeEnum.WELINK, view).run();
    }

    /**
     * Turns a cleaning scheme rule into a filter on the entity; null when the rule gives no condition.
     * The rule is a JSON array of conditions that must all hold, each with a property of the entity, a
     * compare sign and a value, e.g. [{"field":"useenddate","cp":"<","value":"2024-01-01"}].
     */
    public static QFilter convertRule2Filter(String entityNumber, String rule) {
        // A blank rule gives null, so callers must allow for no filter.
        if (StringUtils.isBlank(rule)) {
            return null;
        }
        QFilter filter = null;
        // The conditions are joined with and in array order; an empty array gives null.
        for (JSONObject condition : JSON.parseArray(rule, JSONObject.class)) {
            String field = condition.getString("field");
            // A field the entity lacks gives a null property, and its value is then passed as is.
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(field);
            // A date property compares by date, so its value is read as one.
            Object value = property != null && "date".equals(property.getKind()) ? condition.getDate("value")
                    : condition.get("value");
            QFilter conditionFilter = new QFilter(field, condition.getString("cp"), value);
            filter = filter == null ? conditionFilter : filter.and(conditionFilter);
        }
        return filter;
    }

    /**
     * Parses user type ids from a comma-separated string, skipping pieces that are no number; the list
     * may be added to by the caller.
     */
    public static List<Long> getUserTypeIds(String userTypes) {
        List<Long> userTypeIds = new ArrayList<>();
        // Null gives an empty list; an empty string also gives one, as its only piece is no
        // number.
        if (userTypes == null) {
            return userTypeIds;
        }
        for (String userType : userTypes.split(",")) {
            // 跳过非数字的用户类型
            if (userType.trim().matches("\\d+")) {
                userTypeIds.add(Long.valueOf(userType.trim()));
            }
        }
        return userTypeIds;
    }

    /**
     * Returns the org structure of each department, keyed by department id. The only caller passes no view number.
     */
    public static Map<Long, DynamicObject> getOrgStructure(Set<Long> dptIds, String viewNumber) {
        Map<Long, DynamicObject> orgStructures = new HashMap<>(dptIds.size());
        // Returns early so that no "in" filter with an empty set is built.
        if (dptIds.isEmpty()) {
            return orgStructures;
        }
        QFilter filter = new QFilter("org", "in", dptIds);
        for (DynamicObject orgStructure : BusinessDataServiceHelper.load(ENTITY_ORG_STRUCTURE, "id,org", filter.toArray())) {
            // One structure per org is kept; if an org has several, the last one loaded wins.
            orgStructures.put(orgStructure.getLong("org.id"), orgStructure);
        }
        return orgStructures;
    }

    /**
     * Returns the org ids in the current admin's charge for an org tree; null (every org) for a user who is
     * no admin, an admin of every org, or a lookup list not marked isOrgBaseAdmin. Kept in the page cache.
     */
    public static List<Long> getAdminChargeOrgs(ListShowParameter listShowParameter, IPageCache pageCache) {
        // A lookup list applies the admin scope only when isOrgBaseAdmin is Boolean true; the
        // string "true" does not count.
        if (listShowParameter.isLookUp() && !Boolean.TRUE.equals(listShowParameter.getCustomParam(PARAM_IS_ORG_BASE_ADMIN))) {
            return null;
        }
        // Cached per page, so the permission lookup runs once per page.
        String cached = pageCache.get(CACHE_ADMIN_CHARGE_ORGS);
        if (cached != null) {
            // A null answer is cached as the text "null", which parses back to null, so the
            // every-org answer is cached too.
            return JSON.parseArray(cached, Long.class);
        }
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = null;
        if (PermissionServiceHelper.isAdminUser(userId)) {
            HasPermOrgResult chargeOrgs = PermissionServiceHelper.getAdminChargeOrgWithParaMap(userId, "01", false, null);
            // An admin of every org gets null, the same as a user who is no admin: no limit.
            orgIds = chargeOrgs.hasAllOrgPerm() ? null : chargeOrgs.getHasPermOrgs();
        }
        pageCache.put(CACHE_ADMIN_CHARGE_ORGS, JSON.toJSONString(orgIds));
        return orgIds;
    }

    /**
     * Returns the start of the day of the date, moved by dayOffset days; null for null.
     */
    public static Date getDateStartTime(Date date, int dayOffset) {
        if (date == null) {
            return null;
        }
        // The day starts in the server's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The offset is added after the time is cleared, e.g. 15:20 on day 5 with -1 gives 00:00
        // on day 4; offsets roll across month ends.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTime();
    }
}

package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * Shared helpers of the user operations, tasks and list plugins.
 */
public class UserOperationUtils {

    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    private UserOperationUtils() {
    }

    /**
     * Writes the user change records collected during an operation.
     */
    public static void saveUserChange(DynamicObject user, List<Map<String, Object>> userChangeList) {
    }

    /**
     * Builds the change record of a user for the given change type.
     */
    public static Map<String, Object> genUserChange(DynamicObject user, String changeType) {
        return new HashMap<>(8);
    }

    /**
     * Builds the Yzj user model of a user.
     */
    public static YzjUserModel genUserModel(DynamicObject user) {
        return new YzjUserModel();
    }

    /**
     * Pushes users to DingTalk.
     */
    public static void synDing() {
    }

    /**
     * Pushes users to WeChat Work.
     */
    public static void synWxqyh(IFormView view) {
    }

    /**
     * Pushes users to WeLink.
     */
    public static void synWeLink(IFormView view) {
    }

    /**
     * Turns a cleaning scheme rule into a filter on the entity; null when the rule gives no condition.
     */
    public static QFilter convertRule2Filter(String entityNumber, String rule) {
        return null;
    }

    /**
     * Parses user type ids from a comma-separated string; the list may be added to by the caller.
     */
    public static List<Long> getUserTypeIds(String userTypes) {
        return new ArrayList<>();
    }

    /**
     * Returns the org structure of each department, keyed by department id; with a view number, only that view's.
     */
    public static Map<Long, DynamicObject> getOrgStructure(Set<Long> dptIds, String viewNumber) {
        Map<Long, DynamicObject> orgStructures = new HashMap<>(dptIds.size());
        if (dptIds.isEmpty()) {
            return orgStructures;
        }
        QFilter filter = new QFilter("org", "in", dptIds);
        if (viewNumber != null) {
            filter.and(new QFilter("view", "=", viewNumber));
        }
        for (DynamicObject orgStructure : BusinessDataServiceHelper.load(ENTITY_ORG_STRUCTURE, "id,org", filter.toArray())) {
            orgStructures.put(orgStructure.getLong("org.id"), orgStructure);
        }
        return orgStructures;
    }

    /**
     * Returns the org ids in the current admin's charge for an org tree.
     */
    public static List<Long> getAdminChargeOrgs(ListShowParameter listShowParameter, IPageCache pageCache) {
        return new ArrayList<>(0);
    }

    /**
     * Returns the start of the day of the date, moved by dayOffset days; null for null.
     */
    public static Date getDateStartTime(Date date, int dayOffset) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTime();
    }
}

package kd.bos.sec.user.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.host.ThirdPartyDirectory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The task that the DingTalk user sync runs, and with another type the WeChat Work and WeLink syncs:
 * pushes the enabled staff users to the platform's directory. Its progress is kept in the cache under
 * getCacheKeyPrefix(), where the sync progress form reads it.
 */
public class SynDingTalkTask implements Runnable {

    /**
     * The same prefix is used for every platform; synType in the cache tells the progress form
     * which one runs.
     */
    private static final String CACHE_KEY_PREFIX = "bos_user_syn_dingtalk_";

    private static final String BOS_SEC_USER = "bos-sec-user";

    /** 用户类型：职员 */
    private static final long USER_TYPE_STAFF = 1L;

    /**
     * 用户同步进度缓存
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("bos_user_sync", new DistributeCacheHAPolicy(true, true));

    private final SynUserTypeEnum synType;

    /** The page that started the sync; told of a failure. None for DingTalk. */
    private final IFormView view;

    /**
     * The DingTalk sync has no page to notify, so the view is null.
     */
    public SynDingTalkTask() {
        this(SynUserTypeEnum.DINGDING, null);
    }

    /**
     * view may be null; fail then only writes the cache.
     */
    public SynDingTalkTask(SynUserTypeEnum synType, IFormView view) {
        this.synType = synType;
        this.view = view;
    }

    /**
     * Prefix of the cache keys that hold the sync progress read by UserSynProgressPlugin.
     */
    public static String getCacheKeyPrefix() {
        return CACHE_KEY_PREFIX;
    }

    @Override
    public void run() {
        // The type goes in first and the last run's state goes out: the progress form reads them on every tick.
        cache.put(CACHE_KEY_PREFIX + "synType", synType.getValue());
        cache.remove(CACHE_KEY_PREFIX + "errormsg");
        cache.remove(CACHE_KEY_PREFIX + "progressbarap_disable");
        cache.remove(CACHE_KEY_PREFIX + "completed-count");
        // Only enabled users with the staff type are pushed.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("usertypes.fbasedataid", "=", USER_TYPE_STAFF));
        // Only the fields put into a member are loaded.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name,phone,email", filter.toArray());
        // A total of 0 would divide by zero in the progress form, so no users is a failure.
        if (users.length == 0) {
            fail(ResManager.loadKDString("没有可同步的启用职员。", "SynDingTalkTask_0", BOS_SEC_USER));
            return;
        }
        // Set before any push so that the form can show a fraction from the first tick.
        cache.put(CACHE_KEY_PREFIX + "total-count", String.valueOf(users.length));
        List<String> noPhoneUsers = new ArrayList<>();
        int completed = 0;
        for (DynamicObject user : users) {
            // The platforms identify a member by the mobile phone number.
            if (StringUtils.isBlank(user.getString("phone"))) {
                // A skipped user still counts as completed, so the count reaches the total; the
                // skipped numbers are reported together at the end.
                noPhoneUsers.add(user.getString("number"));
            } else {
                Map<String, Object> member = new LinkedHashMap<>();
                member.put("id", user.getPkValue());
                member.put("number", user.getString("number"));
                member.put("name", user.getString("name"));
                member.put("phone", user.getString("phone"));
                member.put("email", user.getString("email"));
                ThirdPartyDirectory.push(synType.getValue(), member);
            }
            // Written after every user, e.g. "3" once three of the users are done.
            cache.put(CACHE_KEY_PREFIX + "completed-count", String.valueOf(++completed));
        }
        // One failure message lists all skipped numbers joined by commas, e.g. "U02,U05"; the
        // users pushed before stay pushed.
        if (!noPhoneUsers.isEmpty()) {
            fail(String.format(ResManager.loadKDString("以下用户没有手机号码，未同步：%s", "SynDingTalkTask_1", BOS_SEC_USER),
                    String.join(",", noPhoneUsers)));
        }
    }

    private void fail(String errorMsg) {
        // The same two keys that run clears at its start.
        cache.put(CACHE_KEY_PREFIX + "errormsg", errorMsg);
        cache.put(CACHE_KEY_PREFIX + "progressbarap_disable", "true");
        // In UserOperationUtils only the WeChat Work and WeLink syncs pass a view.
        if (view != null) {
            view.showErrorNotification(errorMsg);
        }
    }
}

package kd.bos.sec.user.task;

/**
 * The task that the DingTalk user sync runs; its progress is kept in the cache under getCacheKeyPrefix().
 */
public class SynDingTalkTask implements Runnable {

    private static final String CACHE_KEY_PREFIX = "bos_user_syn_dingtalk_";

    /**
     * Prefix of the cache keys that hold the sync progress read by UserSynProgressPlugin.
     */
    public static String getCacheKeyPrefix() {
        return CACHE_KEY_PREFIX;
    }

    @Override
    public void run() {
    }
}

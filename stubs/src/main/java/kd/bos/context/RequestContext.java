// Stand-in for the platform's request context: the current user, set by the host, and the language (zh_CN).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private final Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    // Host side: replaces the context every caller sees.
    public static void set(RequestContext ctx) {
        current = ctx == null ? new RequestContext() : ctx;
    }

    // Host side: a fresh context (no user, zh_CN).
    public static RequestContext reset() {
        set(null);
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public Lang getLang() {
        return lang;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}

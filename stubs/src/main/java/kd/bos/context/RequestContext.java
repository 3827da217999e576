// Stand-in for the platform's request context: current user, account and language, set by the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private String userName = "";
    private String accountId = "";
    private Lang lang = Lang.zh_CN;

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

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}

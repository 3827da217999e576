package kd.bos.sec.user.task;

/**
 * The third-party platforms that SynThirdAppTask pushes users to; the value names the platform's
 * directory and is the sync type that the sync progress form reads.
 */
public enum SynUserTypeEnum {
    DINGDING("dingtalk"),
    WXQYH("wxqyh"),
    WELINK("welink");

    /**
     * The one string is both passed to ThirdPartyDirectory.push and cached as synType.
     */
    private final String value;

    SynUserTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.bos.sec.user.task;

/**
 * How a cloud user sync was started; the value is stored in the sync failure log's type field.
 */
public enum SynTypeEnum {
    /** 自动同步（调度任务） */
    AUTO("1");

    /**
     * Stored as is in the log, so existing logs keep matching it.
     */
    private final String value;

    SynTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

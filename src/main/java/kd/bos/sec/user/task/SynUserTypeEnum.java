package kd.bos.sec.user.task;

/**
 * The third-party platforms that SynThirdAppTask pushes users to.
 */
public enum SynUserTypeEnum {
    DINGDING,
    WXQYH,
    WELINK
}

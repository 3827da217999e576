// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    /**
     * Debug output is switched by the kd.log.debug system property in this stub, not by the
     * platform's logging configuration.
     */
    default boolean isDebugEnabled() {
        return Boolean.getBoolean("kd.log.debug");
    }
}

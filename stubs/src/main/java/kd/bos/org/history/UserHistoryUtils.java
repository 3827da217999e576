// Stand-in for the platform's user history: keeps a record per user in memory.
package kd.bos.org.history;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.LogFactory;

public final class UserHistoryUtils {
    // kind: "add", "update" or "delete"
    public record Entry(String kind, long userId) {
    }

    // Every history record written so far (host side can read and clear it).
    public static final List<Entry> HISTORY = new CopyOnWriteArrayList<>();

    private UserHistoryUtils() {
    }

    public static void saveUserHistory(List<Long> userIds) {
        saveUserHistory(userIds, true);
    }

    public static void saveUserHistory(List<Long> userIds, boolean isUpdate) {
        userIds.forEach(id -> write(isUpdate ? "update" : "add", id));
    }

    public static void saveUserDeleteHistory(List<Long> userIds) {
        userIds.forEach(id -> write("delete", id));
    }

    private static void write(String kind, long userId) {
        HISTORY.add(new Entry(kind, userId));
        LogFactory.getLog(UserHistoryUtils.class).info("user history: {} user {}", kind, userId);
    }
}

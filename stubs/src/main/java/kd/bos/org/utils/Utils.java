// Stand-in for the platform's org helpers: empty-list check and day dates.
package kd.bos.org.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public final class Utils {
    private Utils() {
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    // The start of today moved by dayOffset days.
    public static Date getDate(int dayOffset) {
        return Date.from(LocalDate.now().plusDays(dayOffset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    // The default end of a validity period: 2999-12-31.
    public static Date getEndDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}

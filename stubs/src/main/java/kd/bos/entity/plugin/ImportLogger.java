// Stand-in for the platform's ImportLogger: the messages of an import by row, and how many rows failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.LogFactory;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();
    private int failCount;

    public ImportLogger log(Integer rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        LogFactory.getLog(ImportLogger.class).info("import row {}: {}", rowIndex, message);
        return this;
    }

    public ImportLogger fail() {
        failCount++;
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailCount() {
        return failCount;
    }
}

// Stand-in for the platform's app log service: keeps the logs in memory and prints them.
package kd.bos.servicehelper.log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.LogFactory;

public final class LogServiceHelper {
    // Every app log written so far (host side can read and clear it).
    public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo log) {
        if (log.getUserID() == null) {
            log.setUserID(RequestContext.get().getCurrUserId());
        }
        if (log.getOpTime() == null) {
            log.setOpTime(new Date());
        }
        LOGS.add(log);
        LogFactory.getLog(LogServiceHelper.class).info("app log: {}", log);
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        logs.forEach(LogServiceHelper::addLog);
    }
}

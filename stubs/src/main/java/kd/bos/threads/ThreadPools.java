// Stand-in for the platform's thread pools: runs the task at once in the caller's thread and logs it.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    // Names of the tasks run so far, in order (host side can read and clear it).
    public static final List<String> EXECUTED = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    // A failing task is logged, not thrown, as a pooled task would be.
    public static void executeOnce(String name, Runnable task) {
        EXECUTED.add(name);
        LOG.info("run task {}", name);
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task {} failed: {}", name, e.toString());
        }
    }
}

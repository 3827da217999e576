// Stand-in for the platform's distributed lock: an in-memory lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.logging.LogFactory;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final ReentrantLock lock;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
        LogFactory.getLog(DLock.class).info("lock taken: {}", key);
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
            LogFactory.getLog(DLock.class).info("lock released: {}", key);
        }
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}

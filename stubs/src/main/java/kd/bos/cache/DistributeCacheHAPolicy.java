// Stand-in for the platform's distributed cache high-availability policy (kept, not acted on: the cache is in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean autoRetry;

    public DistributeCacheHAPolicy(boolean failover, boolean autoRetry) {
        this.failover = failover;
        this.autoRetry = autoRetry;
    }

    @Override
    public String toString() {
        return "HAPolicy(failover " + failover + ", retry " + autoRetry + ")";
    }
}

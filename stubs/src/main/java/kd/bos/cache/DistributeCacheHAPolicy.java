// Stand-in for the platform's distributed cache high-availability policy (not acted on: the cache is in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean failover, boolean autoRetry) {
    }
}

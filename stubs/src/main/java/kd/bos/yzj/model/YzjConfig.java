// Stand-in for the platform's Yzj sync configuration, set by the host.
package kd.bos.yzj.model;

public class YzjConfig {
    private int syncMode;
    private boolean disableuser;

    // 3 = users are synced to Yzj; other values: no sync.
    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    // true: the Yzj status follows the user's enable field instead of isforbidden.
    public boolean isDisableuser() {
        return disableuser;
    }
}

// Stand-in for the platform's data entity state: whether an object came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    // The store saves whole objects, so which fields changed is not kept.
    public void setBizChanged(int ordinal, boolean changed) {
    }
}

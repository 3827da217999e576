// Stand-in for the platform's base-data reference key: one record of an entity that references a base-data record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    // The referencing entity.
    public String getRefEntityKey() {
        return refEntityKey;
    }
}

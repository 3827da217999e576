// Stand-in for the platform's base-data reference key: one record of an entity that references a base-data record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;
    private final Object refPkValue;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey, Object refPkValue) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
        this.refPkValue = refPkValue;
    }

    // The referencing entity.
    public String getRefEntityKey() {
        return refEntityKey;
    }

    // The referencing field (entry.field for an entry field).
    public String getRefPropKey() {
        return refPropKey;
    }

    // The id of the referencing record.
    public Object getRefPkValue() {
        return refPkValue;
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey + "(" + refPkValue + ")";
    }
}

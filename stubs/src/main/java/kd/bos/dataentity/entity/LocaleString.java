// Stand-in for the platform's multi-language string: here one value for every language.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getDefaultItem() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}

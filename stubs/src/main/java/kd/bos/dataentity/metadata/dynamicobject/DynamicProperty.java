// Stand-in for the platform's dynamic property: one field of an entity type, built from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final LocaleString displayName;
    private final String refEntity;
    private final Object defaultValue;
    DynamicObjectType itemType;
    int ordinal;

    public DynamicProperty(String name, String kind, String displayName, String refEntity, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getKind() {
        return kind;
    }

    @Override
    public String getRefEntity() {
        return refEntity;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }
}

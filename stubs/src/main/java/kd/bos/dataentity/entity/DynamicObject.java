// Stand-in for the platform's dynamic object: field values by name, typed by the entity's metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject {
    private static final String ID_SUFFIX = "_id";
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property.isCollection()) {
                values.put(property.getName(), new DynamicObjectCollection(property.getItemType()));
            } else {
                values.put(property.getName(), convert(property, property.getDefaultValue()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A name, a reference's id as name_id, or a dotted path through references and entries. */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            Object value = values.get(property.getName());
            if ("ref".equals(property.getKind()) && value != null && !(value instanceof DynamicObject)) {
                value = Store.get(property.getRefEntity(), value);
                values.put(property.getName(), value);
            }
            return value;
        }
        if (name.endsWith(ID_SUFFIX) && isRef(name.substring(0, name.length() - ID_SUFFIX.length()))) {
            return getRefId(name.substring(0, name.length() - ID_SUFFIX.length()));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            String rest = name.substring(dot + 1);
            String head = name.substring(0, dot);
            if (isRef(head) && "id".equals(rest)) {
                return getRefId(head);
            }
            Object value = get(head);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                value = rows.isEmpty() ? null : rows.get(0);
            }
            return value == null ? null : ((DynamicObject) value).get(rest);
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    public boolean isRef(String name) {
        DynamicProperty property = type.getProperty(name);
        return property != null && "ref".equals(property.getKind());
    }

    /** The id of a reference, 0 when it is empty. */
    public long getRefId(String name) {
        Object value = values.get(type.getProperty(name).getName());
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return toLong(value);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith(ID_SUFFIX) && isRef(name.substring(0, name.length() - ID_SUFFIX.length()))) {
            property = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (property.isCollection()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(property.getName());
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
        } else {
            values.put(property.getName(), convert(property, value));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A deep copy; references are kept as their ids, so a copy reads them afresh from the store. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object value = values.get(p.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else if ("ref".equals(p.getKind())) {
                long id = getRefId(p.getName());
                copy.values.put(p.getName(), id == 0L ? null : id);
            } else {
                copy.values.put(p.getName(), value);
            }
        }
        copy.state.setFromDatabase(state.getFromDatabase());
        return copy;
    }

    public static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static Object convert(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case "long":
                return value instanceof DynamicObject || value == null || value instanceof Number || !value.toString().isEmpty()
                        ? toLong(value) : 0L;
            case "int":
                return (int) toLong(value);
            case "decimal":
                return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "date":
                return value instanceof Long ? new Date((Long) value) : value;
            case "ref":
                if (value instanceof DynamicObject || value == null) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : id;
            case "text":
                return value == null || value instanceof LocaleString ? (value == null ? "" : value) : value.toString();
            default:
                return value;
        }
    }
}

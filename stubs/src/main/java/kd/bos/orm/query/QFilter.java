// Stand-in for the platform's query filter: property, compare sign and value, chained with and/or,
// evaluated in memory on stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Each filter holds a property path, a trimmed lower-case compare sign and a value, plus a list of
 * chained and/or filters. test first checks its own condition, which holds when any value
 * collected along the dotted path meets the sign. It then folds in each chained filter from left
 * to right with no precedence, so a.and(b).or(c) reads as ((a and b) or c). Before comparing,
 * values are changed: objects become their primary keys, LocaleString becomes text, and numeric
 * strings become numbers.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when every non-null filter holds for obj. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Chained filters are taken left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.split("\\."), 0, found);
        for (Object v : found) {
            if (holds(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a path: a reference reads as its id (0 when empty), an entry or multi-reference as its rows. */
    public static void collect(DynamicObject obj, String[] path, int i, List<Object> out) {
        DynamicProperty p = obj.getDynamicObjectType().getProperty(path[i]);
        boolean last = i == path.length - 1;
        if (p == null) {
            if (path[i].matches("-?\\d+") && last) {
                out.add(path[i]);
                return;
            }
            out.add(obj.get(String.join(".", Arrays.copyOfRange(path, i, path.length))));
            return;
        }
        if (p.isCollection()) {
            for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                if (last) {
                    out.add("mulref".equals(p.getKind()) ? row.getRefId("fbasedataid") : row.getPkValue());
                } else {
                    collect(row, path, i + 1, out);
                }
            }
        } else if ("ref".equals(p.getKind()) && (last || (i + 2 == path.length && "id".equals(path[i + 1])))) {
            out.add(obj.getRefId(p.getName()));
        } else if (last) {
            out.add(obj.get(p.getName()));
        } else {
            Object next = obj.get(p.getName());
            if (next instanceof DynamicObject) {
                collect((DynamicObject) next, path, i + 1, out);
            } else {
                out.add(null);
            }
        }
    }

    private boolean holds(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return v == null || "".equals(v.toString());
            case "is not null":
                return v != null && !"".equals(v.toString());
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = compare(v, value);
                return ("<".equals(cp) && c < 0) || (">".equals(cp) && c > 0)
                        || ("<=".equals(cp) && c <= 0) || (">=".equals(cp) && c >= 0);
        }
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
        for (Object each : values) {
            if (same(v, each)) {
                return true;
            }
        }
        return false;
    }

    /** Plain conversion: objects by id, numbers by value, booleans against "1"/"true", dates by time. */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        return compare(a, b) == 0;
    }

    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?") ? new BigDecimal((String) v) : null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}

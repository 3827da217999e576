// Stand-in for the platform's business data helper: loads whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Every load reads the in-memory Store: filtered queries go through Store.find and key lookups
 * through Store.get. The array loads skip keys that are not found. The loadFromCache variants
 * return a LinkedHashMap keyed by primary key, in the order the objects were found. If two objects
 * share a key, the later one replaces the earlier value, but the entry keeps the earlier position.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** All fields are loaded whatever selectProperties names. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.find(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(Store.find(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(Store.find(entityName, filters));
    }

    /** Ordered by the first field of orderBy, "desc" reversing it. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        DynamicObject[] found = Store.find(entityName, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("[ ,]+");
            Comparator<DynamicObject> byField = Comparator.comparing(o -> (Comparable) o.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            Arrays.sort(found, order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        return byPk(found);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return byPk(load(pkArray, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] found = Store.find(entityName, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}

// Host side of the stand-in platform: the in-memory database, entity -> primary key -> stored object.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    static {
        reset();
    }

    private Store() {
    }

    /** Empties the store and loads the preset data of metadata/preset.json. */
    public static synchronized void reset() {
        TABLES.clear();
        JSONObject preset = Metadata.read("metadata/preset.json");
        if (preset == null) {
            return;
        }
        for (String entity : preset.keySet()) {
            JSONArray rows = preset.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                row.forEach(obj::set);
                save(obj);
            }
        }
    }

    /** Stores a copy of obj, giving it (and its entry rows) new ids first where it has none. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        obj.getDataEntityState().setFromDatabase(true);
        TABLES.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(DynamicObject.toLong(obj.getPkValue()), obj.copy());
        return obj;
    }

    /** Gives obj and its entry rows ids where they have none. */
    public static void giveIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", ORM.create().genLongId(obj.getDataEntityType().getName()));
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(property.getName())) {
                    row.set("seq", seq++);
                    giveIds(row);
                }
            }
        }
    }

    /** A fresh copy of the stored object, or null. */
    public static DynamicObject get(String entity, Object pk) {
        if (pk == null || "".equals(pk)) {
            return null;
        }
        DynamicObject stored = table(entity).get(DynamicObject.toLong(pk));
        return stored == null ? null : stored.copy();
    }

    /** Fresh copies of the stored objects that every filter holds for. */
    public static DynamicObject[] find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        List<DynamicObject> rows;
        synchronized (Store.class) {
            rows = new ArrayList<>(table(entity).values());
        }
        for (DynamicObject stored : rows) {
            if (QFilter.testAll(filters, stored)) {
                found.add(stored.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(DynamicObject.toLong(pk)) != null;
    }

    public static Set<String> entities() {
        return TABLES.keySet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.getOrDefault(entity, Collections.emptyMap());
    }
}

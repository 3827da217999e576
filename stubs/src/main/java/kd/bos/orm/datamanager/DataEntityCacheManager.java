// Stand-in for the platform's entity cache manager: records which entity caches were dropped.
package kd.bos.orm.datamanager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.LogFactory;

public class DataEntityCacheManager {
    // Names of the entities whose cache was dropped, in order (host side can read and clear it).
    public static final List<String> REMOVED = new CopyOnWriteArrayList<>();

    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    // Drops the cached objects of the entity; the stand-in store has no cache, so this is only recorded.
    public void removeByDt() {
        String name = type == null ? null : type.getName();
        REMOVED.add(name);
        LogFactory.getLog(DataEntityCacheManager.class).info("entity cache dropped: {}", name);
    }
}

// Stand-in for the platform's base-data reference check: scans the stored records for references to one record.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class BaseDataCheckRefrence {

    // One key per stored record (and field) that refers to the record pk of the entity.
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType entityType, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        long id = DynamicObject.toLong(pk);
        for (String entity : new ArrayList<>(Store.entities())) {
            DynamicObjectType type = Metadata.entity(entity);
            if (type == null) {
                continue;
            }
            for (DynamicObject obj : Store.find(entity)) {
                collect(obj, type, entityType.getName(), id, entity, refs);
            }
        }
        return refs;
    }

    private static void collect(DynamicObject obj, DynamicObjectType type, String target, long id, String entity,
                                List<BaseDataRefenceKey> refs) {
        for (IDataEntityProperty p : type.getProperties()) {
            String kind = p.getKind();
            if ("ref".equals(kind) && target.equals(p.getRefEntity()) && DynamicObject.toLong(obj.get(p.getName() + "_id")) == id) {
                refs.add(new BaseDataRefenceKey(entity));
            } else if ("mulref".equals(kind) && target.equals(p.getRefEntity())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (DynamicObject.toLong(row.get("fbasedataid_id")) == id) {
                        refs.add(new BaseDataRefenceKey(entity));
                        break;
                    }
                }
            } else if ("entry".equals(kind)) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    collect(row, p.getItemType(), target, id, entity, refs);
                }
            }
        }
    }
}

// Stand-in for the platform's delete helper: deletes the stored objects that the filters select.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.find(entityName, filters)) {
            count += Store.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}

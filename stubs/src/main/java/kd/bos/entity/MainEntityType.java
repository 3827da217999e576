// Stand-in for the platform's main entity type: an entity's fields plus its operations from the metadata.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject operations;

    public MainEntityType(String name, JSONObject operations) {
        super(name);
        this.operations = operations == null ? new JSONObject() : operations;
    }

    /** operation key -> {"type": ..., "plugins": [...]} */
    public JSONObject getOperations() {
        return operations;
    }
}

// Stand-in for the platform's main entity type: an entity's fields plus its operations from the metadata.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject operations;
    private String appId;

    public MainEntityType(String name, String displayName, JSONObject operations) {
        super(name, displayName);
        this.operations = operations == null ? new JSONObject() : operations;
    }

    /** The app of the metadata's "app", or null. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** operation key -> {"type": ..., "plugins": [...]} */
    public JSONObject getOperations() {
        return operations;
    }
}

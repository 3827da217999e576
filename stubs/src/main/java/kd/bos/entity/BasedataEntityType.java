// Stand-in for the platform's basedata entity type; every entity of the metadata is one here.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, JSONObject operations) {
        super(name, operations);
    }
}

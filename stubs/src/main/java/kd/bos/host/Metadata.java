// Host side of the stand-in platform: reads the entity and form metadata shipped under metadata/ and forms/.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final Map<String, MainEntityType> ENTITIES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The entity type of metadata/<number>.json, or null when there is none. */
    public static MainEntityType entity(String number) {
        MainEntityType type = ENTITIES.get(number);
        if (type == null) {
            JSONObject json = read("metadata/" + number + ".json");
            if (json == null) {
                return null;
            }
            type = new BasedataEntityType(number, json.getJSONObject("operations"));
            addFields(type, json.getJSONObject("fields"));
            MainEntityType known = ENTITIES.putIfAbsent(number, type);
            type = known == null ? type : known;
        }
        return type;
    }

    /** A type named name with an id and the fields given in the metadata's field format. */
    public static DynamicObjectType buildType(String name, JSONObject fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        addFields(type, fields);
        return type;
    }

    /** The form metadata forms/<formId>.json, or null. */
    public static JSONObject form(String formId) {
        return read("forms/" + formId + ".json");
    }

    public static JSONObject read(String resource) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", "ID", null, null));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            JSONObject field = (JSONObject) entry.getValue();
            String kind = field.getString("type");
            DynamicProperty property = new DynamicProperty(entry.getKey(), kind, field.getString("name"),
                    field.getString("entity"), field.get("default"));
            if ("entry".equals(kind)) {
                DynamicObjectType rowType = buildType(entry.getKey(), field.getJSONObject("fields"));
                rowType.addProperty(new DynamicProperty("seq", "int", "seq", null, null));
                property.setItemType(rowType);
            } else if ("mulref".equals(kind)) {
                DynamicObjectType rowType = buildType(entry.getKey(), null);
                rowType.addProperty(new DynamicProperty("fbasedataid", "ref", field.getString("name"), field.getString("entity"), null));
                property.setItemType(rowType);
            }
            type.addProperty(property);
        }
    }
}

// Stand-in for the platform (kd.bos): the entity type of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

public class DynamicObjectType {
    private final String name;
    private final JSONObject properties;

    public DynamicObjectType(String name, JSONObject properties) {
        this.name = name;
        this.properties = properties;
    }

    // The entity's schema: each property's type, "" for a plain value, an entity name for a reference, an object for an entry.
    public JSONObject getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }
}

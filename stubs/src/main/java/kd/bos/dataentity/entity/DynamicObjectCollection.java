// Stand-in for the platform (kd.bos): the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONObject;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entryName;
    private final JSONObject schema;

    public DynamicObjectCollection(String entryName, JSONObject schema) {
        this.entryName = entryName;
        this.schema = schema;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName, schema);
        add(row);
        return row;
    }
}

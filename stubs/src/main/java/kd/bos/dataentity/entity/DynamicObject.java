// Stand-in for the platform (kd.bos): a record of an entity, with its referenced records loaded and its entry rows;
// properties are those of the schema, read and written by name or by a dotted path through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

public class DynamicObject implements JSONAware {
    private final String entity;
    private final JSONObject schema;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entity, JSONObject schema) {
        this.entity = entity;
        this.schema = schema;
        values.put("id", 0L);
        schema.forEach((field, type) -> {
            if (type instanceof JSONObject) {
                values.put(field, new DynamicObjectCollection(field, (JSONObject) type));
            }
        });
    }

    // The record as the store keeps it, loaded: references become their records, entries their rows.
    public static DynamicObject of(String entity, JSONObject schema, JSONObject record) {
        DynamicObject obj = new DynamicObject(entity, schema);
        record.forEach((field, value) -> {
            Object type = obj.fieldType(field);
            if (type instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
                ((JSONArray) value).forEach(row -> rows.add(of(field, (JSONObject) type, (JSONObject) row)));
            } else {
                obj.set(field, value);
            }
        });
        return obj;
    }

    private Object fieldType(String field) {
        if ("id".equals(field)) {
            return "";
        }
        Object type = schema.get(field);
        if (type == null) {
            throw new IllegalArgumentException(entity + " has no property " + field);
        }
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entity, schema);
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        String field = (dot < 0 ? path : path.substring(0, dot)).toLowerCase();
        fieldType(field);
        Object value = values.get(field);
        if (dot < 0 || value == null) {
            return value;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).get(path.substring(dot + 1)) : null;
    }

    public void set(String field, Object value) {
        field = field.toLowerCase();
        Object type = fieldType(field);
        if (!"".equals(type) && value != null && !(value instanceof DynamicObject)) {
            JSONObject record = DataStore.find((String) type, value);
            value = record == null ? null : of((String) type, DataStore.schema((String) type), record);
        }
        if ("id".equals(field) && value != null) {
            value = Long.valueOf(value.toString());
        }
        values.put(field, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    // The record as the store keeps it: references as ids, entries as arrays of rows.
    public JSONObject toStorage() {
        JSONObject record = new JSONObject(true);
        record.put("id", values.get("id"));
        schema.keySet().forEach(field -> {
            Object value = values.get(field);
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.toStorage()));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                record.put(field, value);
            }
        });
        return record;
    }

    @Override
    public String toJSONString() {
        return toStorage().toJSONString();
    }

    @Override
    public String toString() {
        return entity + toJSONString();
    }
}

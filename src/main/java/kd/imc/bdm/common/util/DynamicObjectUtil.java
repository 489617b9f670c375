// Conversions of DynamicObjects to ids, maps and beans.
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class DynamicObjectUtil {
    // Id of a referenced object, or the number itself; 0 for null.
    public static long getDynamicObjectLongValue(Object value) {
        // A reference is replaced by its primary key first, so it then follows the number or text
        // rules below.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is trimmed and parsed, so " 42 " gives 42, and non-numeric text throws
        // NumberFormatException.
        return StringUtils.isBlank(value) ? 0L : Long.parseLong(value.toString().trim());
    }

    // Fields map by name, ignoring case, or by the @JSONField name; entries become lists.
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject obj) {
        // Entry rows are always included, so BillVo's billDetail receives sim_original_bill_item
        // as a list of maps.
        return TypeUtils.castToJavaBean(toMap(obj, entitySchema(obj), true), clazz);
    }

    /**
     * The list keeps the order of objs, and an empty array gives an empty list.
     */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objs, boolean withEntries) {
        List<Map<String, Object>> list = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            list.add(toMap(obj, entitySchema(obj), withEntries));
        }
        return list;
    }

    private static JSONObject entitySchema(DynamicObject obj) {
        return obj.getDataEntityType().getProperties();
    }

    // References as their id.
    private static Map<String, Object> toMap(DynamicObject obj, JSONObject schema, boolean withEntries) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The primary key always goes in first, under "id".
        map.put("id", obj.getPkValue());
        for (Map.Entry<String, Object> field : schema.entrySet()) {
            Object value = obj.get(field.getKey());
            // Entry collections recurse using the entry's own schema, which is the field's
            // JSONObject value. With withEntries false they are left out of the map entirely
            // rather than set to null.
            if (value instanceof DynamicObjectCollection) {
                if (withEntries) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(toMap(row, (JSONObject) field.getValue(), true));
                    }
                    map.put(field.getKey(), rows);
                }
            } else {
                // Nested references are flattened to their primary key, so a currency field, for
                // example, becomes its id rather than a map.
                map.put(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return map;
    }
}

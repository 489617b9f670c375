// Stand-in for the platform (kd.bos): loads records of the in-memory store; every property is loaded.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) {
        return load(entity, properties, filters, null);
    }

    // orderBy: "field [asc|desc], ..."
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters, String orderBy) {
        JSONObject schema = DataStore.schema(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (JSONObject record : DataStore.records(entity)) {
            DynamicObject obj = DynamicObject.of(entity, schema, record);
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match &= filter == null || filter.matches(obj);
            }
            if (match) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = Comparator.comparing(o -> o.getString(words[0]),
                        Comparator.nullsFirst(Comparator.comparing(s -> (Comparable) sortKey(s))));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static Object sortKey(String text) {
        try {
            return new java.math.BigDecimal(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    public static DynamicObject loadSingle(String entity, String properties, QFilter[] filters) {
        DynamicObject[] objs = load(entity, properties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity, DataStore.schema(entity));
    }
}

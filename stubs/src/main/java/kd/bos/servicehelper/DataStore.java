// Stand-in for the platform (kd.bos): the in-memory data store, filled from and written back to a JSON data file
// {"entity": [{"id": 1, "field": value, "ref": id, "entry": [{"id": 2, ...}]}]}; the schema is the resource imc-schema.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class DataStore {
    private static JSONObject schemas;
    private static Map<String, List<JSONObject>> records = new LinkedHashMap<>();
    private static long lastId;

    public static synchronized JSONObject schema(String entity) {
        if (schemas == null) {
            try (InputStream in = DataStore.class.getResourceAsStream("/imc-schema.json")) {
                schemas = JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        JSONObject schema = schemas.getJSONObject(entity);
        if (schema == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return schema;
    }

    public static void load(String path) {
        try {
            JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
            records = new LinkedHashMap<>();
            lastId = 0;
            for (String entity : data.keySet()) {
                schema(entity);
                List<JSONObject> list = records(entity);
                data.getJSONArray(entity).forEach(r -> list.add((JSONObject) r));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(String path) {
        try {
            Files.write(Paths.get(path), JSON.toJSONString(records, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<JSONObject> records(String entity) {
        return records.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static JSONObject find(String entity, Object id) {
        for (JSONObject record : records(entity)) {
            if (String.valueOf(record.get("id")).equals(String.valueOf(id))) {
                return record;
            }
        }
        return null;
    }

    // A new id above every id in the store, entry rows included.
    public static synchronized long nextId() {
        long max = lastId;
        for (List<JSONObject> list : records.values()) {
            for (JSONObject record : list) {
                max = Math.max(max, record.getLongValue("id"));
                for (Object value : record.values()) {
                    if (value instanceof JSONArray) {
                        for (Object row : (JSONArray) value) {
                            max = Math.max(max, ((JSONObject) row).getLongValue("id"));
                        }
                    }
                }
            }
        }
        lastId = max + 1;
        return lastId;
    }

    public static void put(String entity, JSONObject record) {
        List<JSONObject> list = records(entity);
        JSONObject old = find(entity, record.get("id"));
        if (old == null) {
            list.add(record);
        } else {
            list.set(list.indexOf(old), record);
        }
    }
}

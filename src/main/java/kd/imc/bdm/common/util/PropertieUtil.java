// Property names of the entities, from the platform's entity types (the schema resource imc-schema.json).
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PropertieUtil {
    public static String getAllPropertiesSplitByComma(String entity) {
        return getAllPropertiesSplitByComma(entity, false);
    }

    // With entries true, each entry's fields follow as entry.field.
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries) {
        StringJoiner joiner = new StringJoiner(",").add("id");
        for (Map.Entry<String, Object> field : BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType().getProperties().entrySet()) {
            if (!(field.getValue() instanceof Map)) {
                joiner.add(field.getKey());
            } else if (withEntries) {
                joiner.add(field.getKey());
                ((Map<?, ?>) field.getValue()).keySet().forEach(k -> joiner.add(field.getKey() + '.' + k));
            }
        }
        return joiner.toString();
    }
}

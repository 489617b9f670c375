// Key/value settings of one config group, read from bdm_config.
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImcConfigUtil {
    /**
     * Queries bdm_config on every call without caching. A missing group gives an empty map, on
     * which get then returns null.
     */
    public static Map<String, String> getValue(String group) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject config : BusinessDataServiceHelper.load("bdm_config", "configkey,configvalue",
                new QFilter("configgroup", "=", group).toArray())) {
            // If a key appears twice, the record loaded last wins.
            map.put(config.getString("configkey"), config.getString("configvalue"));
        }
        return map;
    }
}

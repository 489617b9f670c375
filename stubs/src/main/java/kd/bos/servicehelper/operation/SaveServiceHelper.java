// Stand-in for the platform (kd.bos): saves records into the in-memory store, giving new records and rows their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            DataStore.put(obj.getDataEntityType().getName(), obj.toStorage());
        }
        return objs;
    }

    private static void assignIds(DynamicObject obj) {
        if ((Long) obj.getPkValue() == 0L) {
            obj.set("id", DataStore.nextId());
        }
        obj.getDataEntityType().getProperties().forEach((field, type) -> {
            if (type instanceof com.alibaba.fastjson.JSONObject) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(field)) {
                    assignIds(row);
                }
            }
        });
    }
}

// Stand-in for the platform (kd.bos): the host's part in a call. It loads the store from a data file, gets the service
// by its ServiceFactory name (or takes a class name for a static call), calls the method with the JSON arguments,
// prints the result as JSON, saves the objects handed in, as the platform saves a pushed bill, and writes the store back.
// Arguments: dataFile service|class method [jsonArgsArray]; a DynamicObject is {"entity":..,"id":..}, a list of them a JSON array.
package kd.bos.host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.servicehelper.ServiceFactory;

public class HostExample {
    public static void main(String[] args) throws Exception {
        DataStore.load(args[0]);
        JSONArray jsonArgs = args.length > 3 ? JSON.parseArray(args[3]) : new JSONArray();
        Object service;
        Class<?> type;
        try {
            type = Class.forName(args[1]);
            service = null;
        } catch (ClassNotFoundException e) {
            service = ServiceFactory.getService(args[1]);
            type = service.getClass();
        }
        Method method = null;
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(args[2]) && candidate.getParameterCount() == jsonArgs.size()
                    && (service != null || Modifier.isStatic(candidate.getModifiers()))) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(args[1] + "." + args[2] + " with " + jsonArgs.size() + " arguments");
        }
        List<DynamicObject> handedIn = new ArrayList<>();
        Object[] callArgs = new Object[jsonArgs.size()];
        for (int i = 0; i < callArgs.length; i++) {
            callArgs[i] = argument(jsonArgs.get(i), method.getParameterTypes()[i], method.getGenericParameterTypes()[i], handedIn);
        }
        Object result;
        try {
            result = method.invoke(service, callArgs);
        } catch (java.lang.reflect.InvocationTargetException e) {
            System.out.println("error: " + e.getCause());
            System.exit(1);
            return;
        }
        System.out.println(JSON.toJSONString(result, true));
        SaveServiceHelper.save(handedIn.toArray(new DynamicObject[0]));
        DataStore.write(args[0]);
    }

    private static Object argument(Object json, Class<?> cls, Type type, List<DynamicObject> handedIn) {
        if (cls == DynamicObject.class) {
            return dynamicObject((JSONObject) json, handedIn);
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
            List<DynamicObject> list = new ArrayList<>();
            ((JSONArray) json).forEach(o -> list.add(dynamicObject((JSONObject) o, handedIn)));
            return list;
        }
        if (cls == DynamicObject[].class) {
            List<DynamicObject> list = new ArrayList<>();
            ((JSONArray) json).forEach(o -> list.add(dynamicObject((JSONObject) o, handedIn)));
            return list.toArray(new DynamicObject[0]);
        }
        return TypeUtils.cast(json, type, null);
    }

    private static DynamicObject dynamicObject(JSONObject ref, List<DynamicObject> handedIn) {
        String entity = ref.getString("entity");
        JSONObject record = DataStore.find(entity, ref.get("id"));
        if (record == null) {
            throw new IllegalArgumentException("no " + entity + " " + ref.get("id"));
        }
        DynamicObject obj = DynamicObject.of(entity, DataStore.schema(entity), record);
        handedIn.add(obj);
        return obj;
    }
}

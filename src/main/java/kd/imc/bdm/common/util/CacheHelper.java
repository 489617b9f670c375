// In-process cache whose entries expire after their timeout.
package kd.imc.bdm.common.util;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    /**
     * The cached text is the entry's key, and its expiry time in epoch milliseconds is the entry's
     * value.
     */
    private static final Map<String, Map.Entry<String, Long>> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        Map.Entry<String, Long> entry = CACHE.get(key);
        // An expired entry is removed when read. An entry whose expiry equals the current
        // millisecond still counts as valid.
        if (entry == null || entry.getValue() < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return entry.getKey();
    }

    public static void put(String key, String value, int timeoutSeconds) {
        // The multiplication by 1000L is done in long, so 300 seconds gives 300000 ms and large
        // timeouts do not overflow int.
        CACHE.put(key, new SimpleImmutableEntry<>(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }
}

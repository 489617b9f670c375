// Stand-in for the platform (kd.bos): string checks on any object's text.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String trimToEmpty(Object obj) {
        return obj == null ? "" : obj.toString().trim();
    }
}

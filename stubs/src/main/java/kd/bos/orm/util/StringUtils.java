// Stand-in for the platform (kd.bos): ORM string check.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

// Unique ids as text (batch numbers, message ids).
package kd.imc.bdm.common.util;

public class UUID {
    public static String next() {
        return randomUUID().replace("-", "");
    }

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}

/*
 * Null-tolerant string checks: blank means null or only whitespace after toString and trim; two
 * nulls count as equal; the case-insensitive search lowercases both strings and returns -1 for a
 * null argument.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static int lastIndexOfIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return -1;
        }
        return str.toLowerCase().lastIndexOf(searchStr.toLowerCase());
    }
}

/*
 * Null, empty and whitespace-only strings (as judged by String.trim) count as blank.
 */
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

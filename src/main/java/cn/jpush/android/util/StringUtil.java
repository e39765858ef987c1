/*
 * Null-tolerant emptiness checks and UUID-to-id formatting.
 */
package cn.jpush.android.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** An answer that carries nothing: null, blank or the text "null". */
    public static boolean isEmptyResult(String value) {
        // The value is trimmed first, so " NULL " also counts as empty.
        return value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim());
    }

    /** A UUID's text as a compact id: its hex digits without the dashes. */
    public static String toIdString(String uuid) {
        // For example, "123e4567-e89b-12d3-a456-426614174000" becomes 32 hex digits; null stays
        // null.
        return uuid == null ? null : uuid.replace("-", "");
    }
}

package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The SDK's stored settings. Every value is kept as text and read back under the type the caller
 * asks for; a value that does not parse answers the caller's default.
 */
public final class ConfigUtil {
    private static final String FILE = "push_config";
    private static final String SEQUENCE = "sequence";
    private static final String SHORT_ID = "short_id";
    private static Context appContext;
    private static SharedPreferences preferences;

    private ConfigUtil() {
    }

    /** Opens the settings file of the application. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences open(Context context) {
        if (preferences == null || appContext != context.getApplicationContext()) {
            init(context);
        }
        return preferences;
    }

    static String read(SharedPreferences sp, String key) {
        Object value = sp.getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    static void write(SharedPreferences sp, String key, Object value) {
        sp.edit().putString(key, value == null ? null : String.valueOf(value)).commit();
    }

    static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String get(Context context, String key, String defaultValue) {
        String value = read(open(context), key);
        return value == null ? defaultValue : value;
    }

    public static long get(Context context, String key, long defaultValue) {
        return parseLong(read(open(context), key), defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        long value = get(context, key, (long) defaultValue);
        return value == (int) value ? (int) value : defaultValue;
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context, key, defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        write(open(context), key, value);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    /** Stores each field of the settings the server sent. */
    public static void applySettings(Context context, JSONObject settings) {
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(context, key, settings.opt(key));
        }
    }

    /** The next tag/alias sequence number, kept across restarts. */
    public static synchronized int nextSequence(Context context) {
        int sequence = getInt(context, SEQUENCE, 0) + 1;
        put(context, SEQUENCE, sequence);
        return sequence;
    }

    /** The next request id in the two-byte range, kept across restarts. */
    public static synchronized short getShortId(Context context) {
        short id = (short) (getInt(context, SHORT_ID, 0) + 1);
        put(context, SHORT_ID, id);
        return id;
    }
}

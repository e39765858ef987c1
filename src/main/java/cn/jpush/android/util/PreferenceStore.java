/*
 * Singleton access to the "push_session" preferences file, opened again on each call. Values go
 * through ConfigUtil's read and write, so they are held as text. getLong turns that text back into
 * a number with ConfigUtil.parseLong.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session tracker's stored times and ids, kept as text like {@link ConfigUtil}'s values.
 */
public final class PreferenceStore {
    private static final String FILE = "push_session";
    private static final PreferenceStore instance = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private SharedPreferences open(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public long getLong(Context context, String key, long defaultValue) {
        return ConfigUtil.parseLong(ConfigUtil.read(open(context), key), defaultValue);
    }

    public void putLong(Context context, String key, long value) {
        ConfigUtil.write(open(context), key, value);
    }

    public String getString(Context context, String key, String defaultValue) {
        String value = ConfigUtil.read(open(context), key);
        // A null read means the key is absent, which gives defaultValue.
        return value == null ? defaultValue : value;
    }

    public void putString(Context context, String key, String value) {
        ConfigUtil.write(open(context), key, value);
    }
}

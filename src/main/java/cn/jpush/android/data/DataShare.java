/*
 * Appends each payload to a JSON array, stored as text under the host key of a private preferences
 * file. The class lock serializes each read-and-write.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the reports that could not be sent, per destination, for a later send.
 */
public final class DataShare {
    private static final String FILE = "push_unsent";

    private DataShare() {
    }

    public static synchronized void saveUnsentData(Context context, String host, String payload) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        JSONArray unsent;
        try {
            unsent = new JSONArray(sp.getString(host, "[]"));
        } catch (JSONException e) {
            // Stored text that cannot be read is dropped, and the list restarts holding only this
            // payload.
            unsent = new JSONArray();
        }
        sp.edit().putString(host, unsent.put(payload).toString()).commit();
    }
}

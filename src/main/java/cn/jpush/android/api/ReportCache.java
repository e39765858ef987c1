/*
 * Stores at most one pending JSON object, as text under a single key of a private preferences
 * file. getPending reads it back and clear deletes it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom report content waiting to go out with the next device info report.
 */
public final class ReportCache {
	private static final String FILE = "push_report";
	private static final String PENDING = "pending";
	private static final ReportCache instance = new ReportCache();

	private ReportCache() {
	}

	public static ReportCache getInstance() {
		return instance;
	}

	private static SharedPreferences open(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** The pending content, or null when there is none. */
	public JSONObject getPending(Context context) {
		String pending = open(context).getString(PENDING, null);
		try {
			// Stored text that no longer parses as JSON reads as none, the same as a missing key.
			return pending == null ? null : new JSONObject(pending);
		} catch (JSONException e) {
			return null;
		}
	}

	public static void clear(Context context) {
		// commit writes synchronously, so the removal is on disk when clear returns.
		open(context).edit().remove(PENDING).commit();
	}
}

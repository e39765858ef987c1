/*
 * An immutable log entry stamped at creation. toJson builds a fresh object on each call.
 */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A log message kept by remote logging: its level, tag, text and time.
 */
public final class PushRecord {
    private final int priority;
    private final String tag;
    private final String message;
    /**
     * Seconds, not milliseconds: the millisecond clock is divided by 1000, so 1500 ms gives 1.
     */
    private final long time = System.currentTimeMillis() / 1000;

    public PushRecord(int priority, String tag, String message) {
        this.priority = priority;
        this.tag = tag;
        this.message = message;
    }

    /** The bytes the record takes in a report. */
    public int getSize() {
        // Serializes the whole record on every call; a null tag or message drops that key, and the
        // size shrinks with it.
        return toJson().toString().length();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("level", priority);
            json.put("tag", tag);
            json.put("msg", message);
            json.put("time", time);
        } catch (JSONException e) {
        }
        return json;
    }
}

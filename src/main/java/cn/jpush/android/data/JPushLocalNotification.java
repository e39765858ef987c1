/*
 * A mutable value object whose setters do no checking; toJSON turns its five fields into one JSON
 * object under fixed keys.
 */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification the app schedules itself through {@code NotificationScheduler.addNotification}: it is stored, and
 * broadcast to the app at its broadcast time with {@link #toJSON()} as the content.
 */
public class JPushLocalNotification {
    private long notificationId;
    private long broadcastTime;
    /**
     * Text fields start empty, so an unset title, content or extras still appears in toJSON as an
     * empty string.
     */
    private String title = "";
    private String content = "";
    private String extras = "";

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    /** Time in milliseconds, as {@link System#currentTimeMillis()}. */
    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Extras as a JSON object text. */
    public void setExtras(String extras) {
        // Stored as given, without parsing; toJSON writes it as a JSON string value, not as a
        // nested object.
        this.extras = extras;
    }

    /**
     * A field set to null is left out, because JSONObject.put with a null value removes the key;
     * for example, setTitle(null) gives no "title" key.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("notificationId", notificationId);
            json.put("broadcastTime", broadcastTime);
            json.put("title", title);
            json.put("content", content);
            json.put("extras", extras);
        } catch (JSONException e) {
            // keys are fixed and values plain: never thrown
        }
        return json.toString();
    }
}

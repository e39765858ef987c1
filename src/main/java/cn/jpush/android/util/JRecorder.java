/*
 * Holds one recording of log messages at a time. parseRecordCommand resets the buffer, chooses
 * print or upload, turns recording on and schedules FlushTask on the main looper. While running is
 * set, record appends each message's JSON. flush detaches the buffer under the class lock, then
 * prints or uploads it outside the lock.
 */
package cn.jpush.android.util;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.PushRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 22: records every log message for the seconds the server asks, then {@link FlushTask}
 * prints the recording ({@link JsonLogTask}) or, when the command asks to upload, sends it.
 */
public final class JRecorder {
    static final int TARGET_PRINT = 0;
    static final int TARGET_UPLOAD = 1;
    static int flushTarget = TARGET_PRINT;
    /**
     * Volatile because isRecording reads it without the lock on every log call.
     */
    private static volatile boolean running;
    /**
     * Replaced rather than cleared, so flush can pass the detached array on while record appends
     * to a fresh one.
     */
    private static JSONArray records = new JSONArray();

    private JRecorder() {
    }

    /** {"seconds": how long to record, "upload": true to send the recording instead of printing it}. */
    public static void parseRecordCommand(String content) {
        try {
            JSONObject command = new JSONObject(content);
            // getLong throws JSONException when seconds is missing or not a number, so such a
            // command leaves the current recording untouched.
            long seconds = command.getLong("seconds");
            synchronized (JRecorder.class) {
                flushTarget = command.optBoolean("upload") ? TARGET_UPLOAD : TARGET_PRINT;
                records = new JSONArray();
                setRunning(true);
            }
            // The delay is in milliseconds: 30 seconds gives 30000.
            new Handler(Looper.getMainLooper()).postDelayed(new FlushTask(), seconds * 1000);
        } catch (JSONException e) {
            Logger.error();
        }
    }

    static synchronized void setRunning(boolean recording) {
        running = recording;
    }

    static boolean isRecording() {
        return running;
    }

    static synchronized void record(PushRecord record) {
        if (running) {
            records.put(record.toJson());
        }
    }

    static void flush(int target) {
        JSONObject recording = new JSONObject();
        synchronized (JRecorder.class) {
            try {
                recording.put("records", records);
            } catch (JSONException e) {
            }
            records = new JSONArray();
        }
        // Sending or printing runs after the lock is released, so record is not held up while it
        // happens.
        if (target == TARGET_UPLOAD) {
            ReportUploader.sendNow(AppConfig.appContext, recording);
        } else {
            new JsonLogTask(recording).run();
        }
    }
}

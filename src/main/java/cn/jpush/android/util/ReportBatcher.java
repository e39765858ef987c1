/*
 * Collects PushRecords and uploads them as one JSON payload through ReportUploader.sendNow.
 * applyConfig must run first: it parses a JSON config into a mode, level flags and a window
 * length, then enables batching. addRecord adds records and sends the batch when the window
 * expires, when 10 KB builds up (mode 2) or when an interval passes (mode 1). flushIfDue makes the
 * same time checks without a record. When the window expires, the batch is sent and everything is
 * reset to the disabled state. The two record paths lock on the records list.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.data.PushRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志/推送记录聚合分析发送
 */

public class ReportBatcher {

    private static final String strings[] = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * 2 batches by size and is the default; 1 batches by elapsed interval.
     */
    private int mode = 2;
    /**
     * Running total of getSize() over the pending records.
     */
    private int bufferBytes = 0;
    private long intervalMillis = 0;
    private long lastFlushTime = 0;
    private long windowStart = 0;
    /**
     * Length of the active window in milliseconds, counted from windowStart; once it has passed,
     * the batch is sent and the batcher is disabled.
     */
    private long windowMillis = 0;
    private Context context;

    private ArrayList<PushRecord> records = new ArrayList<PushRecord>();

    /**
     * Bitmask built by parseFlags: v=1, d=2, i=4, w=8, e=16.
     */
    protected int flags = 0;
    /**
     * Set only when applyConfig succeeds; reset clears it.
     */
    protected boolean enabled = false;

    protected ReportBatcher() {
    }

    // Strings are stored XOR-masked with a rotating five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected final void addRecord(PushRecord record) {

        if (!this.enabled) {
            return;
        }

        synchronized (this.records) {

            // The incoming record's size counts toward the 10 KB threshold before the mode check.
            this.bufferBytes += record.getSize();

            Logger.debug(this.strings[2], new StringBuilder(this.strings[1])
                    .append(record.getSize()).toString());
            Logger.debug(this.strings[2], (new StringBuilder(this.strings[0])).append(
                    ((windowMillis - (System.currentTimeMillis() - windowStart))) / 1000)
                    .append("").toString());

            switch (mode) {
                case 2:
                    // When the window has expired, the pending batch is sent and reset runs; break
                    // skips records.add, so the incoming record is not kept.
                    if (System.currentTimeMillis() - windowStart >= windowMillis) {
                        persist();
                        reset();
                        break;
                    } else if (bufferBytes >= 10 * 1024) {
                        persist();
                        records.clear();
                        bufferBytes = record.getSize();
                    }
                    records.add(record);
                    break;

                case 1:
                    if (System.currentTimeMillis() - windowStart >= windowMillis) {
                        persist();
                        reset();
                        break;
                    } else if (System.currentTimeMillis() - lastFlushTime > intervalMillis) {
                        synchronized (this.records) {
                            persist();
                            records.clear();
                            bufferBytes = 0;
                            lastFlushTime = System.currentTimeMillis();
                        }
                    }
                    records.add(record);

                    break;
            }
        }
    }

    /**
     * Checks on a timer rather than on a record: window expiry for either mode, and an elapsed
     * interval (≥ here, > in addRecord) in mode 1 only.
     */
    protected final void flushIfDue() {

        if (!this.enabled) {

            return;
        }

        if (System.currentTimeMillis() - windowStart >= windowMillis) {
            synchronized (this.records) {
                persist();
                reset();
            }
        } else if (mode == 1) {
            if (System.currentTimeMillis() - lastFlushTime >= intervalMillis) {
                synchronized (this.records) {
                    persist();
                    records.clear();
                    bufferBytes = 0;
                    lastFlushTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Does nothing when buildPayload returns null. It never clears records itself, so every caller
     * clears or resets afterward.
     */
    private void persist() {

        JSONObject json = buildPayload();

        if (json != null) {
            Logger.debug(this.strings[2], json.toString());
            ReportUploader.sendNow(this.context, json);
        }
    }

    /**
     * Restores the constructor defaults and drops the context, leaving the batcher disabled until
     * applyConfig succeeds.
     */
    private void reset() {

        this.enabled = false;
        this.bufferBytes = 0;
        this.windowMillis = 0;
        this.intervalMillis = 0;
        this.lastFlushTime = 0;
        this.flags = 0;
        this.windowStart = 0;
        this.mode = 2;
        this.context = null;
        records.clear();
    }

    protected final void applyConfig(Context context, String in) {
        Logger.debug(this.strings[2], (new StringBuilder(this.strings[8])).append(in).toString());
        Logger.debug(this.strings[2], this.strings[10]);
        try {
            // Reconfiguring while active sends the current batch first, so those records are not
            // lost to the reset.
            if (enabled) {
                enabled = false;
                persist();
                reset();
            }
            this.context = context;

            JSONObject json = new JSONObject(in);
            // getString and getLong throw JSONException on a missing key; the catch resets and
            // leaves batching disabled.
            final String mode = json.getString(this.strings[5]);
            final String flags = json.getString(this.strings[12]);

            if (mode != null) {
                if (mode.equals(this.strings[9])) {
                    this.mode = 2;
                } else if (mode.equals(this.strings[13])) {
                    this.mode = 1;
                }
            }

            // parseFlags ORs bits into the existing flags rather than replacing them.
            this.parseFlags(flags);

            // The window is configured in seconds: 600 becomes 600,000 ms.
            this.windowMillis = json.getLong(this.strings[14]) * 1000;

            Logger.debug(this.strings[2], (new StringBuilder(this.strings[3])).append(mode)
                    .toString());
            Logger.debug(this.strings[2], (new StringBuilder(this.strings[15])).append(flags)
                    .toString());

            switch (this.mode) {
                case 1:
                    this.intervalMillis = json.getLong(this.strings[13]) * 1000;
                    this.lastFlushTime = System.currentTimeMillis();
                    Logger.debug(this.strings[2],
                            (new StringBuilder(this.strings[6])).append(
                                    this.intervalMillis / 1000).append("").toString());
                    // A window shorter than 300,000 ms (5 minutes) falls back to size mode; for
                    // example, 240 seconds gives mode 2, and the interval fields then go unused.
                    if (this.windowMillis < 5 * 60 * 1000) {
                        this.mode = 2;
                    }
                    break;
                default:
                    Logger.debug(this.strings[2], this.strings[11]);
                    break;
            }

        } catch (JSONException e) {
            reset();
            Logger.debug(this.strings[2], (new StringBuilder(this.strings[4]))
                    .append(e.getMessage()).toString());

            return;
        }

        // Timing starts only after parsing succeeds; every failure path returns above without
        // enabling.
        this.windowStart = System.currentTimeMillis();
        this.enabled = true;

        Logger.debug(this.strings[2], this.strings[7]);
    }

    /**
     * Scans from the last char to the first and ignores unknown letters; an empty string leaves
     * flags unchanged. "we" gives 8 | 16 = 24.
     */
    private void parseFlags(String in) {
        int i = in.length();

        do {
            if (i <= 0) {
                break;
            }

            --i;
            switch (in.charAt(i)) {
                case 118: // 'v'
                    flags |= 1;
                    break;
                case 100: // 'd'
                    flags |= 2;
                    break;
                case 105: // 'i'
                    flags |= 4;
                    break;
                case 119: // 'w'
                    flags |= 8;
                    break;
                case 101: // 'e'
                    flags |= 16;
                    break;
            }

        } while (true);
    }

    /**
     * Returns null when there are no records; otherwise an object holding the records' JSON array,
     * a fixed value and the current time.
     */
    private JSONObject buildPayload() {
        if (records == null) {
            return null;
        }

        int size = records.size();

        if (size <= 0) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < size; i++) {
            jsonArray.put(records.get(i).toJson());
        }

        if (jsonArray.length() <= 0) {
            return null;
        }

        JSONObject js = new JSONObject();
        try {
            js.put(this.strings[17], jsonArray);
            js.put(this.strings[16], this.strings[19]);
            // The time is in whole seconds: the milliseconds are divided by 1000.
            js.put(this.strings[18], System.currentTimeMillis() / 1000);

            return js;
        } catch (JSONException e) {
        }

        return null;
    }

}

/*
 * Feeds log messages into two sinks: the server-configured remote log held by the ReportBatcher
 * base, and any JRecorder recording in progress. Logger calls onLog for every message, while
 * parseModalJson and reportByHeartbeats drive the batcher's config and flush. All three mark the
 * current thread while that work runs, so messages the batcher itself logs are dropped rather than
 * fed back into a batch or a recording.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.data.PushRecord;

/**
 * Remote logging: while the server's config (command 21) has it enabled, the log messages of the
 * levels it names are kept as {@link PushRecord}s and sent in batches by {@link ReportBatcher}.
 */
public final class JLogger extends ReportBatcher {
    private static final JLogger instance = new JLogger();
    /**
     * TRUE while this thread is inside batcher or recorder work; the finally blocks reset it even
     * when that work throws.
     */
    private static final ThreadLocal<Boolean> adding = new ThreadLocal<Boolean>();

    private JLogger() {
    }

    public static JLogger getInstance() {
        return instance;
    }

    /** Command 21: applies the remote-log config the server sent. */
    public static void parseModalJson(String content, Context context) {
        adding.set(Boolean.TRUE);
        try {
            instance.applyConfig(context, content);
        } finally {
            adding.set(Boolean.FALSE);
        }
    }

    /** Called on each heartbeat: sends the kept records when they are due. */
    public static void reportByHeartbeats() {
        adding.set(Boolean.TRUE);
        try {
            instance.flushIfDue();
        } finally {
            adding.set(Boolean.FALSE);
        }
    }

    /**
     * Every message Logger prints: kept when its level (flags v=1 d=2 i=4 w=8 e=16) is enabled,
     * and recorded while a recording runs. The batcher's own messages (while it adds a record, applies a
     * config or flushes) are not kept again, so each batch is sent once.
     */
    public static void onLog(int priority, String tag, String message) {
        // Android priorities start at VERBOSE = 2, so priority - 2 selects the flag bit: WARN (5)
        // tests 1 << 3 = 8.
        boolean keep = instance.enabled && (instance.flags & (1 << (priority - 2))) != 0;
        // A nested call from this same thread returns here, which stops the logging done inside
        // addRecord or record from recursing.
        if ((!keep && !JRecorder.isRecording()) || Boolean.TRUE.equals(adding.get())) {
            return;
        }
        adding.set(Boolean.TRUE);
        try {
            PushRecord record = new PushRecord(priority, tag, message);
            if (keep) {
                instance.addRecord(record);
            }
            JRecorder.record(record);
        } finally {
            adding.set(Boolean.FALSE);
        }
    }
}

/*
 * Static fields that callers update and read directly; nothing here resets them.
 */
package cn.jpush.android.util;

/** Counters of the push connection, kept for the whole process. */
public final class StatCounter {
    public static int connectFailures;
    public static int heartbeats;

    private StatCounter() {
    }
}

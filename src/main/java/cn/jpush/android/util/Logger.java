/*
 * Prints every SDK message to the Android log and passes it on to JLogger. All public methods
 * funnel into log. The no-argument forms leave tag and message null, so log fills in the default
 * tag and the caller's class, method and line. The trace forms create a Throwable at the call, so
 * its stack is appended to the printed output. JLogger receives the message alone, never the
 * trace.
 */
package cn.jpush.android.util;

import android.util.Log;

/**
 * The SDK's log. The calls without arguments are log calls whose message was stripped: they log
 * the place they were called from. Every message is also handed to {@link JLogger}, which keeps it
 * as a {@link PushRecord} while remote logging is enabled.
 */
public final class Logger {
    private static final String TAG = "push";

    private Logger() {
    }

    private static void log(int priority, String tag, String message, Throwable trace) {
        // A null or empty tag falls back to "push".
        if (StringUtil.isEmpty(tag)) {
            tag = TAG;
        }
        // A call without a message is identified by where it came from.
        if (message == null) {
            message = callSite();
        }
        Log.println(priority, tag, trace == null ? message : message + '\n' + Log.getStackTraceString(trace));
        JLogger.onLog(priority, tag, message);
    }

    /** "Class.method:line" of the code that called the Logger. */
    private static String callSite() {
        // Frames run innermost first, and log, the public method and callSite are all Logger
        // frames. So the first frame of another class is the caller, giving for example
        // "cn.jpush.android.util.Md5Verifier.verify:" followed by its source line.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Logger.class.getName())) {
                return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
        }
        // Returns empty text when every frame belongs to Logger.
        return "";
    }

    public static void verbose() { log(Log.VERBOSE, null, null, null); }
    public static void debug() { log(Log.DEBUG, null, null, null); }
    public static void debug(String tag, String message) { log(Log.DEBUG, tag, message, null); }
    public static void d(String tag, String message) { log(Log.DEBUG, tag, message, null); }
    public static void logDebug() { log(Log.DEBUG, null, null, null); }
    public static void logDebug(String tag, String message) { log(Log.DEBUG, tag, message, null); }
    public static void info() { log(Log.INFO, null, null, null); }
    public static void info(String tag, String message) { log(Log.INFO, tag, message, null); }
    public static void warn() { log(Log.WARN, null, null, null); }
    public static void warn(String tag, String message) { log(Log.WARN, tag, message, null); }
    public static void logWarning() { log(Log.WARN, null, null, null); }
    /**
     * The Throwable is made here, so its printed stack starts in Logger and continues through the
     * caller.
     */
    public static void warnTrace() { log(Log.WARN, null, null, new Throwable()); }
    public static void warnWithTrace() { log(Log.WARN, null, null, new Throwable()); }
    public static void warnException() { log(Log.WARN, null, null, new Throwable()); }
    public static void logCancelled() { log(Log.WARN, null, null, null); }
    public static void error() { log(Log.ERROR, null, null, null); }
    public static void error(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void e(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void logError(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void errorTrace() { log(Log.ERROR, null, null, new Throwable()); }
    public static void errorWithTrace() { log(Log.ERROR, null, null, new Throwable()); }
    public static void errorException() { log(Log.ERROR, null, null, new Throwable()); }
    public static void printStackTrace() { log(Log.ERROR, null, null, new Throwable()); }
    public static void failure() { log(Log.ERROR, null, null, null); }
    public static void ioFailure() { log(Log.ERROR, null, null, null); }
    public static void downloadFailure() { log(Log.ERROR, null, null, null); }
}

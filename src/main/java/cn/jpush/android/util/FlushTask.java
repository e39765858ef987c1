/*
 * Clears JRecorder's running flag, then flushes its pending data to flushTarget.
 */
package cn.jpush.android.util;

/**
 * JRecorder Flush Task
 */

final class FlushTask implements Runnable {

    @Override
    public final void run() {
        JRecorder.setRunning(false);
        Logger.debug();
        JRecorder.flush(JRecorder.flushTarget);
    }
}

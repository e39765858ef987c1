/*
 * Formats the process's uid and pid as "uid,pid", e.g. "10123,4567".
 */
package cn.jpush.android.util;

import android.os.Process;

/**
 * The running process: its user id and process id.
 */
public final class ProcessUtil {
    private ProcessUtil() {
    }

    public static String getProcessInfo() {
        return Process.myUid() + "," + Process.myPid();
    }
}

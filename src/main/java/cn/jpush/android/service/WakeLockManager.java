package cn.jpush.android.service;

import android.os.PowerManager.WakeLock;

/** Holds the wake lock that the heartbeat alarm takes until the heartbeat is sent. */
public final class WakeLockManager {
    private static final WakeLockManager instance = new WakeLockManager();
    private WakeLock wakeLock;

    private WakeLockManager() {
    }

    public static WakeLockManager getInstance() {
        return instance;
    }

    public synchronized WakeLock getWakeLock() {
        return wakeLock;
    }

    public synchronized void setWakeLock(WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }
}

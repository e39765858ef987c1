/*
 * Each alarm first runs the due local notifications. The wake lock is taken before startService,
 * so the device stays awake while the service starts.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;

/**
 * The heartbeat alarm that the push service sets: runs the due local notifications, keeps the
 * device awake until the heartbeat is sent, and starts the service's alarm branch.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug();
        NotificationScheduler.getInstance(context).runInBackground(context);
        PushUtils.acquireWakeLock(context);
        Intent alarm = new Intent(context, PushService.class);
        // The action comes from the service's own string table, so the service can tell this start
        // apart as its alarm branch.
        alarm.setAction(PushService.strings[115]);
        context.startService(alarm);
    }
}

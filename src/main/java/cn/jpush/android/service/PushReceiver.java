package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;

/**
 * Receives the clicks on the SDK's notifications, and the network and package changes and push
 * broadcasts that {@link PushUtils} registers it for when the manifest does not declare it.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                ServiceInterface.requestStart(context);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            PeriodicReporter.getInstance(context).check(context);
        } else if (intent.getComponent() != null) {
            // a click on a notification addressed to this receiver opens the app
            PushUtils.launchApp(context, context.getPackageName(), null);
        }
    }
}

/*
 * Holds process-wide settings in static fields that init fills from a context, and other code
 * reads them afterwards. init must therefore run before anything reads appContext, packageName or
 * appKey.
 */
package cn.jpush.android;

import android.content.Context;

import cn.jpush.android.util.PushUtils;

/**
 * What the SDK knows of the host application: its context, package, and the app key and channel
 * it was given.
 */
public final class AppConfig {
    public static String appKey;
    public static String channel;
    public static Context appContext;
    public static String packageName;
    public static boolean skipActivityCheck;

    private AppConfig() {
    }

    /** Fills the settings from the context and its manifest; answers whether the service can run. */
    public static boolean init(Context context) {
        appContext = context.getApplicationContext();
        packageName = context.getPackageName();
        appKey = PushUtils.getAppKey(context);
        // Only a null application context makes init answer false; a missing app key does not.
        return appContext != null;
    }
}

package cn.jpush.android.util;

/**
 * An installed application as PushUtils.getInstalledAppsJson reports it.
 */
public final class AppInfo {
    public String name;
    public String packageName;
    public String versionName;
    public int versionCode;
}

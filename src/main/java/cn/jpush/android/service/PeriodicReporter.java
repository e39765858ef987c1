package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.PushUtils;
import cn.jpush.android.util.ReportUploader;

import org.json.JSONObject;

/**
 * Reports the installed applications once a day, checked on each heartbeat.
 */
public final class PeriodicReporter {
    static final long INTERVAL = 24 * 60 * 60 * 1000L;
    private static final String LAST_REPORT = "apps_report_time";
    private static final String PAYLOAD = "app_list";
    private static PeriodicReporter instance;

    private PeriodicReporter() {
    }

    public static synchronized PeriodicReporter getInstance(Context context) {
        if (instance == null) {
            instance = new PeriodicReporter();
        }
        return instance;
    }

    /** Reports the installed applications when the last report is a day old or never was. */
    public void check(Context context) {
        long now = System.currentTimeMillis();
        long last = ConfigUtil.get(context, LAST_REPORT, 0L);
        if (last != 0L && now - last < INTERVAL && now >= last) {
            return;
        }
        JSONObject payload = PushUtils.buildPayload(PAYLOAD, PushUtils.getInstalledAppsJson(context));
        if (payload != null) {
            ReportUploader.uploadOne(context, payload);
        }
        ConfigUtil.put(context, LAST_REPORT, now);
    }
}

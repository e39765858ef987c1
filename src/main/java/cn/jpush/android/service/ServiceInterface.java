package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.AppConfig;
import cn.jpush.android.api.CallbackRecord;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the rest of the SDK asks of the push service: starting it, its stop state, the tag/alias
 * callbacks waiting for the server, and the reports of what became of a message.
 */
public final class ServiceInterface {
    private static final String PUSH_STOPPED = "push_stopped";
    /** Where {@link UdpSendTask} sends the reports: the push server, or its alternate host. */
    static String defaultUdpHost;
    static int defaultUdpPort;
    static String alternateUdpHost;
    static int alternateUdpPort;
    /** Tag/alias callbacks by the sequence of their request. */
    public static final Map<Integer, CallbackRecord> callbacks = new ConcurrentHashMap<>();

    private ServiceInterface() {
    }

    /** Whether the app stopped the push service; a stopped service neither connects nor delivers. */
    public static boolean isPushStopped(Context context) {
        return ConfigUtil.getInt(context, PUSH_STOPPED, 0) != 0;
    }

    static boolean isAllowed(Context context) {
        return !isPushStopped(context);
    }

    /** The network the device is on: 0 none, 1 wifi, 2 mobile. */
    static int getStateCode(Context context) {
        return PushUtils.getNetworkTypeCode(context);
    }

    /** Starts the push service with its connect intent, resuming it when it was stopped. */
    public static void requestStart(Context context) {
        ConfigUtil.put(context, PUSH_STOPPED, 0);
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(PushService.strings[114]);
        intent.putExtra(PushService.strings[17], AppConfig.appKey);
        context.startService(intent);
    }

    /** Stops the push service and starts it again. */
    public static void restartPushService(Context context) {
        context.stopService(new Intent(context, PushService.class));
        requestStart(context);
    }

    static CallbackRecord getCallback(int sequence) {
        return callbacks.get(sequence);
    }

    static void removeCallback(int sequence) {
        callbacks.remove(sequence);
    }

    /** Reports to the server what became of a message (shown, opened, closed ...). */
    public static void reportAction(String messageId, int code, Context context) {
        report(messageId, code, null, context);
    }

    /** Reports the state of the download that the service runs for its message. */
    static void notifyStatus(Context context, int code, DownloadService service) {
        report(service.task.messageId, code, null, context);
    }

    static void notifyStatus(Context context, int code, String data, DownloadService service) {
        report(service.task.messageId, code, data, context);
    }

    private static void report(String messageId, int code, String data, Context context) {
        JSONObject report = new JSONObject();
        try {
            report.put("msg_id", messageId);
            report.put("result", code);
            report.put("time", System.currentTimeMillis() / 1000);
            if (data != null) {
                report.put("data", data);
            }
        } catch (JSONException e) {
            Logger.error();
            return;
        }
        defaultUdpHost = PushService.serverHost;
        defaultUdpPort = PushService.serverPort;
        alternateUdpHost = PushService.alternateHost;
        alternateUdpPort = PushService.alternatePort;
        new Thread(new UdpSendTask(context, PushService.serverHost, report.toString().getBytes())).start();
    }
}

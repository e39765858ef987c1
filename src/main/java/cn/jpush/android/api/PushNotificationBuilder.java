/*
 * Builds the notification through the platform's older Notification API, using the global
 * AppConfig.appContext, so AppConfig.init must have run first.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.AppConfig;

import java.util.Map;

/**
 * Builds the notification of a message shown with a builder. This one, the default, shows the ticker under the
 * app's name and icon; an app hands in its own through JPushInterface.setPushNotificationBuilder.
 */
public class PushNotificationBuilder {
	/**
	 * Package-private so that JPushInterface can set it on registration; it stays null for the
	 * default builder, which is never registered.
	 */
	String builderId;

	public String getBuilderId() {
		return builderId;
	}

	@SuppressWarnings("deprecation")
	public Notification buildNotification(String ticker, Map<String, String> extras) {
		Context context = AppConfig.appContext;
		Notification n = new Notification(context.getApplicationInfo().icon, ticker, System.currentTimeMillis());
		// This default passes no content intent and ignores extras; a subclass can override the
		// method to use them.
		n.setLatestEventInfo(context, context.getApplicationInfo().loadLabel(context.getPackageManager()), ticker, null);
		return n;
	}
}

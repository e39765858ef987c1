/*
 * Wraps one message and its context so that NotificationHelper.deliverMessage runs on whatever
 * thread or executor receives this Runnable.
 */
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.PushMessage;

/** Fetches what a message needs and shows it, off the main thread. */
public final class NotifyTask implements Runnable {
	private final Context context;
	private final PushMessage message;

	public NotifyTask(Context context, PushMessage message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		NotificationHelper.deliverMessage(context, message);
	}
}

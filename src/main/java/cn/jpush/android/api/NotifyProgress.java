/*
 * Runs on the looper it is given and rewrites one shared Notification object, so every id it is
 * sent shows that same notification.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows the download of a message's file in its notification: message what = notification id, arg1 0 while
 * downloading (ongoing), 1 when done, anything else when it failed (the notification is taken away).
 */
public final class NotifyProgress extends Handler {
	private final Notification notification;
	private final NotificationManager manager;

	public NotifyProgress(Looper looper, Notification notification, NotificationManager manager) {
		super(looper);
		this.notification = notification;
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.arg1 == 0) {
			// The ongoing flag keeps the user from dismissing the entry while the file is still
			// downloading.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			manager.notify(msg.what, notification);
		} else if (msg.arg1 == 1) {
			// Clears only the ongoing bit, keeping any other flags, and posts again under the same
			// id so the entry can be dismissed.
			notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
			manager.notify(msg.what, notification);
		} else {
			// Any arg1 other than 0 or 1, such as the -1 that DownloadCallback sends, removes the
			// entry.
			manager.cancel(msg.what);
		}
	}
}

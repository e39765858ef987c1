/*
 * Drives a NotifyProgress handler for one notification id. The constructor posts the downloading
 * state, and onResult posts done or failed, storing the saved path on success.
 */
package cn.jpush.android.api;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.ServiceInterface;

/** Told the result of a message's file download; the notification shows the download until then. */
public final class DownloadCallback {
	private final NotifyProgress progress;
	private final int notificationId;
	private final PushMessage message;

	public DownloadCallback(NotifyProgress progress, int notificationId, PushMessage message) {
		this.progress = progress;
		this.notificationId = notificationId;
		this.message = message;
		progress.obtainMessage(notificationId, 0, 0).sendToTarget();
	}

	public void onResult(boolean success, String path) {
		if (success) {
			message.localPath = path;
			// Action code 1018 is reported only when the download succeeded.
			ServiceInterface.reportAction(message.messageId, 1018, AppConfig.appContext);
		}
		progress.obtainMessage(notificationId, success ? 1 : -1, 0).sendToTarget();
	}
}

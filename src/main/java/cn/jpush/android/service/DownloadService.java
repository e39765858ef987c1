package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches the file of the message in the start intent ({@link #EXTRA_MESSAGE}) with {@link DownloadTask}, one
 * message at a time on the service's worker thread, and shows the progress in a notification.
 */
public class DownloadService extends IntentService {
  static final String EXTRA_MESSAGE = "message";
  static final List<PushMessage> downloadingMessages = Collections.synchronizedList(new ArrayList<PushMessage>());
  static final List<PushMessage> runningTasks = Collections.synchronizedList(new ArrayList<PushMessage>());
  // total length of each url being fetched, kept to resume a partial file
  private static final Bundle progressStore = new Bundle();
  PushMessage task;
  Handler handler;
  NotificationManager notificationManager;
  private Notification progressNotification;

  public DownloadService() {
    super("DownloadService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    handler = new ToastHandler(this, this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    task = (PushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
    if (task == null) {
      Logger.warn();
      return;
    }
    task.context = getApplicationContext();
    downloadingMessages.add(task);
    runningTasks.add(task);
    int requestId = NotificationHelper.getNotificationId(task, 1);
    progressNotification = new Notification();
    progressNotification.icon = android.R.drawable.stat_sys_download;
    progressNotification.when = System.currentTimeMillis();
    progressNotification.flags = Notification.FLAG_ONGOING_EVENT;
    new DownloadTask(this, task, progressStore, new DownloadListener(this, false, requestId), 0);
  }

  final void updateProgress(PushMessage message, int requestId, long downloaded, long total) {
    int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
    progressNotification.setLatestEventInfo(this, message.title, percent + "%", null);
    notificationManager.notify(requestId, progressNotification);
  }

  static void onTaskFinished(DownloadService service, PushMessage task) {
    Logger.debug();
    downloadingMessages.remove(task);
  }

  static void onTaskFailed(DownloadService service, int requestId, PushMessage task, int code) {
    Logger.warn();
    runningTasks.remove(task);
    downloadingMessages.remove(task);
  }
}

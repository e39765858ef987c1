package cn.jpush.android.service;

import android.content.Context;

/** Run by {@link NotificationScheduler#runInBackground}: schedules the stored notifications due soon and broadcasts the ones due now. */
final class BackgroundTask implements Runnable {
  final NotificationScheduler owner;
  private final Context context;

  BackgroundTask(NotificationScheduler owner, Context context) {
    this.owner = owner;
    this.context = context;
  }

  @Override
  public final void run() {
    owner.rescheduleNotifications(context);
    owner.broadcastDueNotifications(context);
  }
}

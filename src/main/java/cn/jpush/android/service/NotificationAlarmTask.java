/*
 * Runs when an alarm posted by NotificationScheduler comes due. It reloads the stored row for
 * notificationId into the scheduler's shared record, then, by state and count, either rewrites the
 * row or sends the notify broadcast and resets it. The store and the record are static fields
 * shared with the scheduler's own methods, so each run overwrites whatever record those methods
 * last loaded.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.data.MessageStore;
import cn.jpush.android.util.Logger;

final class NotificationAlarmTask implements Runnable {
  final NotificationScheduler owner;
  final long notificationId;

  NotificationAlarmTask(NotificationScheduler owner, long notificationId) {
    this.owner = owner;
    this.notificationId = notificationId;
  }

  @Override
  public final void run() {
    // The store is created lazily from the owner's context; if the context is also null the store
    // stays null and open() below throws NullPointerException.
    if (null == owner.notificationStore && null != owner.context) {
      owner.notificationStore = new MessageStore(owner.context);
    }
    owner.notificationStore.open();
    Cursor cursor = owner.notificationStore.queryById(notificationId, 0);
    owner.notificationStore.fillRecord(cursor, owner.notificationRecord);
    cursor.close();
    // A record in state 1 sends nothing and is rewritten with values 0, 1, 0, keeping its content
    // and times.
    if (1 == owner.notificationRecord.getState()) {
      Logger.logDebug();
      owner.notificationStore
          .updateMessage(owner.notificationRecord.getId(), 0, 1, 0,
              owner.notificationRecord.getContent(), owner.notificationRecord.getBroadcastTime(),
              owner.notificationRecord.getCreateTime());
    } else if (owner.notificationRecord.getCount() > 1) {
      Logger.logDebug();
      owner.notificationStore
          .updateMessage(owner.notificationRecord.getId(), owner.notificationRecord.getCount() - 1,
              0, 0, owner.notificationRecord.getContent(), owner.notificationRecord
                  .getBroadcastTime(), owner.notificationRecord.getCreateTime());
    } else if (owner.notificationRecord.getCount() == 1) {
      Logger.logDebug();
      long currentTime = System.currentTimeMillis();
      // A broadcast time still in the future only logs, leaving the row unchanged with count 1.
      if (owner.notificationRecord.getBroadcastTime() > currentTime) {
        Logger.logDebug();
      } else {
        // Sends the stored content with the app package as category and an empty callback
        // activity, then rewrites the row with all three values 0.
        owner.sendNotifyBroadcast(owner.context, owner.notificationRecord.getContent(),
            owner.packageName, "");
        owner.notificationStore
            .updateMessage(owner.notificationRecord.getId(), 0, 0, 0,
                owner.notificationRecord.getContent(),
                owner.notificationRecord.getBroadcastTime(),
                owner.notificationRecord.getCreateTime());
      }
    } else {
      Logger.logDebug();
    }
    owner.notificationStore.close();
  }
}

/*
 * Stores local notifications in a MessageStore and sends them as ordered broadcasts at their
 * broadcast time. addNotification inserts or overwrites the row for a notification id and, when it
 * is due within 300000 ms, posts a NotificationAlarmTask to a main-looper Handler;
 * rescheduleNotifications posts alarms for rows in that same window, and broadcastDueNotifications
 * sends and resets the rows its query returns. The store and a single MessageRecord are static and
 * shared by these methods and by NotificationAlarmTask. Each method that touches the store opens
 * it, queries, writes and closes it in one call. runInBackground hands work to a single-thread
 * executor, while alarms run on the main thread.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.MessageRecord;
import cn.jpush.android.data.MessageStore;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationScheduler {
  /**
   * Created on the first getInstance call; the context given to that call is the one kept.
   */
  private static NotificationScheduler instance = null;
  /**
   * Bound to the main looper, so scheduled alarms run on the main thread.
   */
  private Handler handler = null;
  Context context = null;
  String packageName = "";
  /**
   * Runs submitted BackgroundTask instances one at a time, in submission order.
   */
  private static ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Created lazily by whichever method first needs it, using that method's context.
   */
  static MessageStore notificationStore = null;
  /**
   * A single record that every query fills in turn, so its contents are those of the last row
   * loaded.
   */
  static MessageRecord notificationRecord = new MessageRecord();

  private NotificationScheduler(Context context) {
    Logger.logDebug();
    handler = new Handler(Looper.getMainLooper());
    this.context = context;
    packageName = this.context.getPackageName();
  }

  /**
   * Later calls return the existing instance and ignore the context they pass.
   */
  public static NotificationScheduler getInstance(Context context) {
    Logger.logDebug();
    if (instance == null) {
      instance = new NotificationScheduler(context);
    }
    return instance;
  }

  /**
   * Opens the store, calls markAllDismissed, logs when that returns true, and closes the store
   * again.
   */
  public static void checkDatabase(Context context) {
    Logger.logDebug(strings[2], strings[12]);
    if (notificationStore == null) {
      notificationStore = new MessageStore(context);
    }
    notificationStore.open();
    if (notificationStore.markAllDismissed()) {
      Logger.logDebug();
    }
    notificationStore.close();
  }

  /**
   * Loads the row for id; a positive count rewrites it with values 0, 1, 0, keeping content and
   * times. Returns true whether or not a write happened.
   */
  public static boolean updateRecord(Context context, long id) {
    Logger.logDebug(strings[2], strings[0]);
    if (notificationStore == null) {
      notificationStore = new MessageStore(context);
    }
    notificationStore.open();
    Cursor cursor = notificationStore.queryById(id, 0);
    notificationStore.fillRecord(cursor, notificationRecord);
    cursor.close();
    if (notificationRecord.getCount() > 0) {
      StringBuilder sb = new StringBuilder(strings[1]);
      sb.append(notificationRecord.getCount());
      sb.toString();
      Logger.logDebug();
      notificationStore
          .updateMessage(id, 0, 1, 0, notificationRecord.getContent(),
              notificationRecord.getBroadcastTime(), notificationRecord.getCreateTime());
    }
    notificationStore.close();
    return true;
  }

  public final boolean addNotification(Context context, JPushLocalNotification notification) {
    Logger.logDebug(strings[2], strings[11]);
    long currentTime = System.currentTimeMillis();
    long broadcastTime = notification.getBroadcastTime();
    long timeDelta = broadcastTime - currentTime;
    // Quiet hours are only logged; the notification is still stored and scheduled.
    if (PushUtils.isInQuietHours(context)) {
      Logger.logDebug();
    }
    if (notificationStore == null) {
      notificationStore = new MessageStore(context);
    }
    notificationStore.open();
    Cursor cursor = notificationStore.queryById(notification.getNotificationId(), 0);
    notificationStore.fillRecord(cursor, notificationRecord);
    cursor.close();
    // When the loaded record's id differs from the notification's id a new row is inserted,
    // otherwise the existing row is overwritten. Both paths write values 1, 0, 0, the JSON form,
    // the broadcast time and now as creation time.
    if (notificationRecord.getId() != notification.getNotificationId()) {
      notificationStore.insertMessage(notification.getNotificationId(), 1, 0, 0,
          notification.toJSON(), notification.getBroadcastTime(), currentTime);
    } else {
      notificationStore.updateMessage(notification.getNotificationId(), 1, 0, 0,
          notification.toJSON(), notification.getBroadcastTime(), currentTime);
    }
    notificationStore.close();
    // 300000 ms is five minutes. A notification 2 minutes ahead gives a delta of 120000 and an
    // alarm is posted; one 10 minutes ahead gives 600000 and is only stored, to be picked up by
    // rescheduleNotifications later. A past broadcast time gives a negative delta, which is below
    // the limit and runs at once.
    if (timeDelta < 300000L) {
      scheduleAlarm(notification.getNotificationId(), timeDelta);
      return true;
    }
    return true;
  }

  /**
   * Posts an alarm for each row the window query returns, passing now and 300000 as the window;
   * any exception is logged and swallowed.
   */
  public final void rescheduleNotifications(Context context) {
    Cursor cursor;
    Logger.logDebug();
    try {
      if (notificationStore == null) {
        notificationStore = new MessageStore(context);
      }
      notificationStore.open();
      long currentTime = System.currentTimeMillis();
      cursor = notificationStore
          .queryByTimeWindow(currentTime, 300000L);
      // moveToFirst returns false on an empty cursor, so no alarm is posted.
      if (cursor.moveToFirst()) {
        do {
          notificationStore.fillRecord(cursor, notificationRecord);
          long broadcastTime = notificationRecord.getBroadcastTime();
          long timeDelta = broadcastTime - currentTime;
          // The delay is broadcast time minus the time read once before the loop, so rows already
          // past are posted at once.
          scheduleAlarm(notificationRecord.getId(), timeDelta);
        } while (cursor.moveToNext());
      }
      cursor.close();
      notificationStore.close();
      return;
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder(strings[10]);
      sb.append(e);
      sb.toString();
      Logger.logDebug();
      e.printStackTrace();
    }
  }

  /**
   * Returns at once; the BackgroundTask runs later on the executor thread.
   */
  public final void runInBackground(Context context) {
    Logger.logDebug();
    executor.execute(new BackgroundTask(this, context));
  }

  /**
   * Posts a NotificationAlarmTask for notificationId on the main-thread handler after timeDelta
   * milliseconds.
   */
  private void scheduleAlarm(long notificationId, long timeDelta) {
    Logger.logDebug();

    // Negative ids only log a warning and schedule nothing.
    if (notificationId < 0) {
      Logger.logWarning();
      return;
    }
    if (handler != null) {
      NotificationAlarmTask t = new NotificationAlarmTask(this, notificationId);
      // A delta of -5000 or 0 runs on the next main-loop turn; 90000 runs about 90 seconds later.
      if (timeDelta <= 0) {
        Logger.logDebug();
        handler.post(t);
      } else {
        StringBuilder sb = new StringBuilder(strings[13]);
        sb.append(timeDelta);
        sb.toString();
        Logger.logDebug();
        handler.postDelayed(t, timeDelta);
      }
    }
  }

  /**
   * Builds an intent whose action comes from the string table, with content, category,
   * callbackActivity and the int 1 as extras and category added as an intent category. The
   * receiver permission is category plus a suffix from the table, so only receivers that hold that
   * permission get the ordered broadcast.
   */
  final void sendNotifyBroadcast(Context context, String content, String category,
      String callbackActivity) {
    Logger.logDebug();
    Intent intent = new Intent(strings[8]);
    intent.putExtra(strings[5], callbackActivity);
    intent.putExtra(strings[4], category);
    intent.putExtra(strings[9], content);
    intent.putExtra(strings[6], 1);
    intent.addCategory(category);
    String permission = category + strings[7];
    context.sendOrderedBroadcast(intent, permission);
    Logger.logDebug();
  }

  // Broadcasts the stored notifications returned by the due query and updates their records.
  final void broadcastDueNotifications(Context context) {
    Cursor cursor;
    Logger.logDebug();
    try {
      if (notificationStore == null) {
        notificationStore = new MessageStore(context);
      }
      notificationStore.open();
      long currentTime = System.currentTimeMillis();
      // Queries with 1 and the current time; every returned row is broadcast and then reset.
      cursor = notificationStore.queryByTypeAndId(1, currentTime);
      if (cursor.moveToFirst()) {
        do {
          notificationStore.fillRecord(cursor, notificationRecord);
          // Uses the scheduler's own package name as category, not the context argument's package.
          sendNotifyBroadcast(context, notificationRecord.getContent(), packageName, "");
          // Each row is rewritten with values 0, 0, 0 after its broadcast, keeping its content and
          // times.
          notificationStore
              .updateMessage(notificationRecord.getId(), 0, 0, 0,
                  notificationRecord.getContent(), notificationRecord.getBroadcastTime(),
                  notificationRecord.getCreateTime());
        } while (cursor.moveToNext());
      }
      cursor.close();
      notificationStore.close();
      return;
    } catch (Exception e) {
      // Errors are logged with their message and swallowed; the method returns normally.
      Logger.logError(strings[2], new StringBuilder(strings[3]).append(e.getMessage()).toString());
      e.printStackTrace();
    }
  }

  /**
   * Fourteen entries filled once in the static block, used for log arguments, the intent action,
   * extra keys and the permission suffix.
   */
  static final String[] strings;

  // decodes the obfuscated string table
  static {
    // Each block XORs characters with a key chosen by position mod 5 (68, 28, 1, 47, or 117 for
    // position 4) and interns the result; blocks fill indexes out of order.
    strings = new String[14];
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[4] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[9] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[7] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[12] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[5] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[13] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[8] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[10] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[6] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[3] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[11] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[0] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[1] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 28);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 1);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 47);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 68);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 117);
              break;
          }
        }
        strings[2] = new String(chars).intern();
      }
    }
  }
}

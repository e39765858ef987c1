package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.MessageRecord;
import cn.jpush.android.data.MessageStore;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Local notifications. MessageStore's table and column names are hidden text (""), so the first SQL on
 * them fails: DatabaseHelper.onCreate, reached from MessageStore.open, cannot create a table named "" whose columns
 * are all named "". These tests go as far as the code goes.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void addNotificationStopsAtTheStoreAndSchedulesNothing() {
    JPushLocalNotification n = new JPushLocalNotification();
    n.setNotificationId(7);
    n.setBroadcastTime(System.currentTimeMillis() - 1000);
    n.setTitle("t");
    n.setContent("c");

    SQLiteException e = assertThrows(SQLiteException.class,
        () -> NotificationScheduler.getInstance(app).addNotification(app, n));
    assertTrue(e.getMessage(), e.getMessage().contains("syntax error"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void runInBackgroundReachesBothQueriesAndCatchesTheStoreError() throws Exception {
    NotificationScheduler.getInstance(app).runInBackground(app);
    waitForSchedulerExecutor();

    // rescheduleNotifications logs its caught error from its catch block, broadcastDueNotifications logs the message
    boolean rescheduleCaught = false;
    boolean broadcastCaught = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      rescheduleCaught |= item.msg.startsWith(NotificationScheduler.class.getName() + ".rescheduleNotifications:");
      broadcastCaught |= item.type == Log.ERROR && item.msg.contains("syntax error");
    }
    assertTrue(rescheduleCaught);
    assertTrue(broadcastCaught);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void checkDatabaseAndUpdateRecordOpenTheStore() {
    assertThrows(SQLiteException.class, () -> NotificationScheduler.checkDatabase(app));
    assertThrows(SQLiteException.class, () -> NotificationScheduler.updateRecord(app, 7));
  }

  /** The scheduler reads its records with MessageStore.fillRecord: an id beyond the int range stays whole. */
  @Test
  public void fillRecordReadsTheWholeId() {
    MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "id", "count", "state", "delnt", "content", "time", "created"});
    cursor.addRow(new Object[] {1, 5000000000L, 2, 0, 0, "c", 0L, 0L});
    cursor.moveToFirst();
    MessageRecord record = new MessageRecord();
    MessageStore.fillRecord(cursor, record);
    assertEquals(5000000000L, record.getId());
  }

  /** The scheduler runs BackgroundTask on its own single thread: wait until the thread has run it. */
  private static void waitForSchedulerExecutor() throws Exception {
    java.lang.reflect.Field f = NotificationScheduler.class.getDeclaredField("executor");
    f.setAccessible(true);
    ((java.util.concurrent.ExecutorService) f.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
  }
}

/*
 * Calls SessionTracker's page methods from a Robolectric activity and checks the page records, the
 * stored end time and the session data. Start and end work runs on the tracker's executor, so each
 * step is followed by await before its results are read. Durations are set by moving startTime
 * back.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import cn.jpush.android.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Page tracking from an activity. The first page starts a new session, whose page
 * info stops at PushUtils.getUniqueId -> hasPermission(ctx, "") (hidden permission name), before
 * ReportUploader.upload; onResume/onPause look for a caller method named "" and throw.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {

  /**
   * Queues a no-op on the tracker's private executor and blocks until it has run. This waits for
   * earlier work only if the executor runs tasks in the order given.
   */
  private static void await(SessionTracker tracker) throws Exception {
    final Object done = new Object();
    java.util.concurrent.FutureTask<Object> marker = new java.util.concurrent.FutureTask<Object>(() -> done);
    org.robolectric.util.ReflectionHelpers.<java.util.concurrent.ExecutorService>getField(tracker, "executor")
        .execute(marker);
    marker.get();
  }

  @Test
  public void pagesAreRecordedWithTheirSecondsAndEndedOnTheExecutor() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    Context app = activity.getApplicationContext();
    SessionTracker tracker = SessionTracker.getInstance();

    tracker.startPage(activity, "home");
    // Moving the start 3000 ms into the past makes the page last 3 s.
    tracker.startTime -= 3000;
    await(tracker);
    // handleStart: first launch without a stored end time: a new session, to be reported
    assertTrue(tracker.shouldReport);

    tracker.endPage(activity, "home");
    await(tracker);
    PageRecord record = tracker.records.get(tracker.records.size() - 1);
    assertEquals("home", record.pageName);
    assertEquals(3, record.duration);
    // handleEnd stored the end time and kept the session data
    assertEquals(tracker.endTime, PreferenceStore.getInstance().getLong(app, "", -1L));
    assertFalse(tracker.cachedData == null);

    // an end without a start, or for another page, records nothing
    int count = tracker.records.size();
    tracker.endPage(activity, "home");
    tracker.startPage(activity, "list");
    // Ending a page other than the one started leaves "list" open.
    tracker.endPage(activity, "other");
    assertEquals(count, tracker.records.size());

    // onStop ends the open page
    tracker.startPage(activity, "list");
    // onStop, not endPage, is what closes this page.
    tracker.onStop(activity);
    await(tracker);
    assertEquals("list", tracker.records.get(tracker.records.size() - 1).pageName);

    try {
      tracker.onResume(activity);
      // fail() turns a missing exception into a test failure.
      fail();
    } catch (SecurityException expected) {
    }
    try {
      tracker.onPause(activity);
      fail();
    } catch (SecurityException expected) {
    }
  }
}

/*
 * Seeds a pending report in push_report, calls reportDeviceInfo twice and checks that the first
 * call stores the info and empties the pending content, while the second, with the same device
 * info, writes nothing. Clearing the file between the calls makes any second write show up as a
 * non-empty file.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.ReportCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device info is saved (and handed to ReportUploader.uploadOne) when it changed,
 * not when it did not; pending ReportCache content goes along and is cleared. The info's keys and
 * its preference file are hidden text (""), so every item lands on one key of the file "".
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoReporterTest {

  @Test
  public void changedInfoIsSavedOnceAndPendingContentGoesAlong() {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences saved = context.getSharedPreferences("", 0);
    // commit writes at once, so the pending report is in place before reportDeviceInfo reads it.
    context.getSharedPreferences("push_report", 0).edit().putString("pending", "{\"event\":1}").commit();

    DeviceInfoReporter.reportDeviceInfo(context);
    assertTrue(saved.contains(""));
    // getPending returning null shows the pending content was taken along and cleared by the first
    // call.
    assertNull(ReportCache.getInstance().getPending(context));

    // unchanged: not saved again
    saved.edit().clear().commit();
    DeviceInfoReporter.reportDeviceInfo(context);
    assertTrue(saved.getAll().isEmpty());
  }
}

/*
 * Drives JLogger's shared singleton through parseModalJson, Logger calls and reportByHeartbeats,
 * reading its private records list and setting windowStart by reflection to reach the window's end
 * without waiting. The second test starts a two-second JRecorder recording, advances the main
 * looper's clock past it, and gathers error-level log output to see which messages the recording
 * printed. Because state lives in the singleton, the first assertions compare against the size
 * found before rather than against zero.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Remote logging (command 21) and recording (command 22). The config's keys are
 * hidden text (""), so one value is mode, levels and window at once: "3e2d" keeps debug and error
 * messages for 300 s. Batches go to ReportUploader.sendNow, which stops at fillCommonFields (no
 * session) before HttpUtils.upload.
 */
@RunWith(RobolectricTestRunner.class)
public class JLoggerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static List<?> kept() {
    // The field is read by name, so renaming records breaks this test at run time, not at compile
    // time.
    return ReflectionHelpers.getField(JLogger.getInstance(), "records");
  }

  @Test
  public void loggerMessagesAreKeptWhileEnabledAndFlushedWhenDue() {
    JLogger.parseModalJson("{\"\":\"3e2d\"}", context);
    assertTrue(JLogger.getInstance().enabled);
    // 2 | 16 is 18: one bit per kept level; info sets neither bit, so its message is dropped and
    // only the debug one adds to records.
    assertEquals(2 | 16, JLogger.getInstance().flags);
    int before = kept().size();
    Logger.info("T", "not kept");
    Logger.debug("T", "kept");
    assertEquals(before + 1, kept().size());

    // not due yet: the heartbeat leaves the batch alone
    JLogger.reportByHeartbeats();
    assertEquals(before + 1, kept().size());

    // a new config sends the batch and starts a new window
    JLogger.parseModalJson("{\"\":\"3e2d\"}", context);
    assertTrue(kept().isEmpty());
    Logger.debug("T", "kept again");
    // once the window is over, the heartbeat sends the batch once (its own log line is not kept) and ends it;
    // the batcher logs each batch it sends, a JSON object whose keys are all "": the last value put stays
    ReflectionHelpers.setField(JLogger.getInstance(), "windowStart", System.currentTimeMillis() - 301000L);
    ShadowLog.clear();
    JLogger.reportByHeartbeats();
    // Only lines starting with {"": are counted, so other log lines written while sending do not
    // change the count.
    assertEquals(1, ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("{\"\":")).count());
    assertFalse(JLogger.getInstance().enabled);
    Logger.debug("T", "after");
    // The heartbeat turned logging off, so this debug message is not kept.
    assertTrue(kept().isEmpty());
  }

  @Test
  public void aRecordingIsPrintedByFlushTaskWhenItEnds() {
    JRecorder.parseRecordCommand("{\"seconds\":2}");
    Logger.warn("T", "during the recording");
    ShadowLog.clear();
    // idleMainLooper advances Robolectric's clock by 2 s and runs the tasks that fall due, so
    // FlushTask runs at the recording's end without a real wait.
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    Logger.warn("T", "after the recording");
    String printed = "";
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // ShadowLog was cleared after the warn call, so text found at error level can only come from
      // FlushTask printing the recording.
      if (item.type == Log.ERROR) {
        printed += item.msg;
      }
    }
    assertTrue(printed.contains("during the recording"));
    assertFalse(printed.contains("after the recording"));
  }
}

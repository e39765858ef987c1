package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.api.DownloadCallback;
import cn.jpush.android.api.NotifyProgress;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.HttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * HttpUtils against a server on loopback. Hidden text ("") decides what comes back: syncGet reads
 * the body with charset "" (HttpUtils.syncGet, EntityUtils.toString) and answers its empty failure text, and
 * downloadBytes looks for a length header named "" (tryDownloadBytes) and answers null.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
  private LoopbackHttpServer server;

  @Before
  public void setUp() throws Exception {
    server = new LoopbackHttpServer();
    server.body = "hello".getBytes("UTF-8");
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  private static boolean warnedFrom(String method) {
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.type == Log.WARN && item.msg.startsWith(HttpUtils.class.getName() + "." + method + ":")) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void syncGetAsksOnceForAnAnswerAndRetriesFiveTimesWithoutOne() {
    // 200: one request, the body is read with the hidden charset, which fails: the empty failure text
    assertEquals("", HttpUtils.syncGet(server.url("/a"), 1, 200));
    assertEquals(1, server.requests.size());
    assertTrue(warnedFrom("syncGet"));

    // 404: one request, no retry, no warning
    ShadowLog.clear();
    server.status = 404;
    assertEquals("", HttpUtils.syncGet(server.url("/b"), 1, 200));
    assertEquals(2, server.requests.size());
    assertFalse(warnedFrom("syncGet"));

    // no answer: five tries (the client itself resends each one three times), then it gives up
    server.status = 0;
    assertEquals("", HttpUtils.syncGet(server.url("/c"), 1, 200));
    assertEquals(2 + 5 * 4, server.requests.size());
  }

  @Test
  public void downloadBytesGetsNothingForAnAnswerAndTriesFourRounds() {
    assertNull(HttpUtils.downloadBytes(server.url("/icon.png"), 1, 1000, 1024));
    assertEquals(4, server.requests.size());
    assertTrue(server.requests.get(0).startsWith("GET /icon.png "));

    server.status = 404;
    assertNull(HttpUtils.downloadBytes(server.url("/missing.png"), 1, 1000, 1024));
    assertEquals(8, server.requests.size());
  }

  @Test
  public void downloadFileSavesTheFileOrTakesTheNotificationAway() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    File dir = new File(app.getCacheDir(), "downloads");

    // 200: FileDownloadTask saves the file under the url's name, the callback keeps its path, the notification stays
    PushMessage ok = new PushMessage();
    HttpUtils.downloadFile(server.url("/files/a.txt"), dir.getPath(), callback(nm, 11, ok));
    assertNotNull(shadowOf(nm).getNotification(11));
    waitFor(() -> ok.localPath != null && (shadowOf(nm).getNotification(11).flags & Notification.FLAG_ONGOING_EVENT) == 0);
    assertEquals(new File(dir, "a.txt").getPath(), ok.localPath);
    assertEquals("hello", new String(Files.readAllBytes(new File(ok.localPath).toPath()), "UTF-8"));

    // 404 and no answer: the callback is told of the failure and the notification is taken away
    server.status = 404;
    HttpUtils.downloadFile(server.url("/files/b.txt"), dir.getPath(), callback(nm, 12, new PushMessage()));
    assertNotNull(shadowOf(nm).getNotification(12));
    waitFor(() -> shadowOf(nm).getNotification(12) == null);
    server.status = 0;
    HttpUtils.downloadFile(server.url("/files/c.txt"), dir.getPath(), callback(nm, 13, new PushMessage()));
    assertNotNull(shadowOf(nm).getNotification(13));
    waitFor(() -> shadowOf(nm).getNotification(13) == null);
    assertFalse(new File(dir, "b.txt").exists() || new File(dir, "c.txt").exists());
  }

  /** A callback whose NotifyProgress shows the download in a notification; its first message posts it. */
  private static DownloadCallback callback(NotificationManager nm, int id, PushMessage message) {
    Notification n = new Notification();
    n.icon = android.R.drawable.stat_sys_download;
    DownloadCallback callback = new DownloadCallback(new NotifyProgress(Looper.getMainLooper(), n, nm), id, message);
    shadowOf(Looper.getMainLooper()).idle();
    return callback;
  }

  /** Runs the main looper until the download thread's result shows, at most ten seconds. */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }
}

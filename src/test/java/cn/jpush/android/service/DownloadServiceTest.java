/*
 * Tests DownloadService, DownloadTask and DownloadListener against LoopbackHttpServer. The push
 * server's host and port point at a local UDP socket so the status reports can be read. Runs end
 * in a NullPointerException from PushUtils.getNetworkType after the download has been judged. The
 * tests therefore check the failed flag, the request counts, the notification and the report
 * content rather than a clean finish. Static state in PushService, DownloadService and
 * DownloadTask is restored or cleared so tests do not affect each other.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.PushNotification;
import cn.jpush.android.data.PushResource;
import cn.jpush.android.util.SdkDirectories;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * PushService starts DownloadService for a message that is a file; DownloadService runs DownloadTask
 * with DownloadListener against a server on loopback.
 * Hidden text ("") ends the jobs early: a file's folder is on external storage, never judged mounted; a message
 * saved to its data folder is fetched, a 404 is judged, and DownloadListener's 1022 report stops in
 * PushUtils.getNetworkType, which asks for the system service named "" (a 200 has no Content-Length under the
 * hidden header name "", so DownloadTask.parseContentLength ends it as a failure before the file is written).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private LoopbackHttpServer server;

  @Before
  public void setUp() throws Exception {
    server = new LoopbackHttpServer();
  }

  @After
  public void tearDown() throws Exception {
    server.close();
    // a task that DownloadTask's exception ended stays listed
    DownloadService.runningTasks.clear();
    DownloadService.downloadingMessages.clear();
  }

  /**
   * Fixed id and title that the assertions look for; only the path varies.
   */
  private PushMessage message(String path) {
    PushMessage m = new PushMessage();
    m.messageId = "4711";
    m.title = "report";
    m.downloadUrl = server.url(path);
    return m;
  }

  @Test
  public void startedServiceShowsProgressThenStopsWithCode3On404() throws Exception {
    server.status = 404;
    server.hold();
    PushMessage m = message("/files/report.pdf");
    Intent intent = new Intent(app, DownloadService.class).putExtra(DownloadService.EXTRA_MESSAGE, m);
    // The test expects the progress notification under the id that getNotificationId gives for
    // this message and 1.
    int requestId = NotificationHelper.getNotificationId(m, 1);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Saved so the finally block can restore the static server address for later tests.
    String host = PushService.serverHost;
    int port = PushService.serverPort;
    // the service's worker thread ends with what the code throws: keep it
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    Throwable[] uncaught = new Throwable[1];
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
    // Port 0 picks a free port. The 10 s timeout makes receive fail instead of hanging when no
    // report arrives.
    try (DatagramSocket reports = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      reports.setSoTimeout(10000);
      // the status reports go to the push server's address: this test's UDP socket
      PushService.setServerHost("127.0.0.1");
      PushService.setServerPort(reports.getLocalPort());
      // startCommand delivers the intent, so the download begins on the service's worker thread.
      DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();

      // Blocks until the held request arrives, so the folder and progress checks run while the
      // download is under way.
      assertTrue(server.awaitRequest().startsWith("GET /files/report.pdf "));
      // the folder the message asks for is made before the request
      assertTrue(new File(SdkDirectories.getDataDir(app, "4711")).isDirectory());
      // ProgressHandler ticks every 2 seconds on the main looper while the task waits for the answer
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      Notification progress = shadowOf(nm).getNotification(requestId);
      assertNotNull(progress);
      assertEquals("report", shadowOf(progress).getContentTitle());
      // Nothing has been received yet, so the first tick shows 0%.
      assertEquals("0%", shadowOf(progress).getContentText());

      server.release();
      // 404: code 3 is terminal: DownloadListener takes the notification away, marks the task failed, reports 1011
      String sent = receive(reports);
      assertTrue(sent, sent.contains("\"result\":1011") && sent.contains("\"msg_id\":\"4711\""));
      // then PushUtils.buildDeviceJson asks for the system service named "" (hidden) for the 1022 report: null
      for (int i = 0; i < 500 && uncaught[0] == null; i++) {
        Thread.sleep(20);
      }
      assertTrue(uncaught[0] instanceof NullPointerException);
      assertEquals("getNetworkType", uncaught[0].getStackTrace()[0].getMethodName());
      assertTrue(service.task.failed);
      assertNull(shadowOf(nm).getNotification(requestId));
      assertTrue(DownloadService.downloadingMessages.isEmpty());
      // Only one request: the 404 is not retried.
      assertEquals(1, server.requests.size());
    } finally {
      PushService.setServerHost(host);
      PushService.setServerPort(port);
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }

  private static String receive(DatagramSocket socket) throws Exception {
    // A 2048-byte buffer, so a longer datagram is cut short; only the received length is decoded.
    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
    socket.receive(packet);
    return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
  }

  /** The job as the program runs it: a message frame asks for an application file, PushService starts DownloadService. */
  @Test
  public void appFileMessageStartsDownloadServiceWhichStopsAtTheHiddenStorageState() throws Exception {
    String content = "{\"title\":\"App\",\"content\":\"new version\",\"file\":\"app\",\"download_url\":\""
        + server.url("/app.apk") + "\",\"md5\":\"781e5e245d69b566979b86e28d23f2c7\",\"file_name\":\"app.apk\",\"app_name\":\"App\"}";
    Intent started;
    // The fixture is closed before the assertions. Clearing first makes the next started service
    // the one this frame caused.
    try (ServiceFixture fixture = new ServiceFixture()) {
      shadowOf(app).clearStartedServices();
      // 720 comes back below as the file message's id.
      fixture.receive(StandInPushServer.message(3, 0, 720, "cn.jpush.android", "sender", content, 0));
      started = shadowOf(app).getNextStartedService();
    }
    assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
    PushNotification file = (PushNotification) started.getSerializableExtra(DownloadService.EXTRA_MESSAGE);
    assertEquals("720", file.messageId);
    assertEquals("app.apk", file.fileName);

    // Built without an intent, so onHandleIntent runs on the test thread and its exception can be
    // caught.
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    // an application file goes to the SDK's folder on external storage, which PushUtils.isExternalStorageMounted
    // judges by a hidden state name (""): there is none, DownloadTask gives up (code 2, terminal) before any request
    // and DownloadListener's 1022 report stops in PushUtils.getNetworkType
    NullPointerException e = assertThrows(NullPointerException.class, () -> service.onHandleIntent(started));
    assertEquals("getNetworkType", e.getStackTrace()[0].getMethodName());
    assertTrue(service.task.failed);
    // The task ends before connecting, so the server saw nothing.
    assertTrue(server.requests.isEmpty());
  }

  /** An answer without its length (chunked, or here the header's name is hidden, "") ends as a failed download. */
  @Test
  public void answerWithoutItsLengthIsAFailedDownload() throws Exception {
    Intent intent = new Intent(app, DownloadService.class).putExtra(DownloadService.EXTRA_MESSAGE, message("/files/report.pdf"));
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    // code 2 (terminal): the 1022 report stops in PushUtils.getNetworkType
    NullPointerException e = assertThrows(NullPointerException.class, () -> service.onHandleIntent(intent));
    assertEquals("getNetworkType", e.getStackTrace()[0].getMethodName());
    assertTrue(service.task.failed);
    // Exactly one request: the failure is not retried.
    assertEquals(1, server.requests.size());
  }

  /** A refused connection is retried while the count lasts, though no answer gave a length to count from. */
  @Test
  public void refusedConnectionIsRetriedACountedNumberOfTimes() throws Exception {
    PushMessage m = message("/files/report.pdf");
    // The socket closes when the try block ends, leaving a port where connections are refused.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      m.downloadUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/files/report.pdf";
    }
    // An array, so the listener can pass the stop code back to the test.
    int[] stopped = {0};
    TaskListener listener = new TaskListener() {
      public void onProgress(long downloaded, long total) {}
      public void onDownloadFinished(String filePath, boolean alreadyDownloaded) {}
      public void onDownloadStopped(int code) { stopped[0] = code; }
    };
    // The constructor itself does the download, so it runs on its own thread, where the test can
    // stop it.
    Thread download = new Thread(() -> new DownloadTask(app, m, new Bundle(), listener, 0));
    download.start();
    // retryCount stays -1 until a retry count has been set; this polls up to 10 s for it.
    for (int i = 0; i < 500 && m.retryCount == -1; i++) {
      Thread.sleep(20);
    }
    assertTrue(String.valueOf(m.retryCount), m.retryCount > 0);
    // Clearing the static running flag ends the retry loop. It is set back in finally so later
    // downloads are not stopped.
    DownloadTask.running = false;
    try {
      download.join(10000);
    } finally {
      DownloadTask.running = true;
    }
    // A loop stopped this way reports code 1.
    assertEquals(1, stopped[0]);
  }

  @Test
  public void finishedDownloadEndsEachTaskKind() {
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    // Each task kind is set straight into service.task, and then the listener is told the download
    // finished.
    PushNotification notification = new PushNotification();
    notification.context = app;
    notification.downloadUrl = "http://127.0.0.1/app.apk";
    notification.fileName = "app.apk";
    service.task = notification;
    // A notification task keeps the path, is marked finished and completed, and starts a platform
    // download.
    new DownloadListener(service, false, 5).onDownloadFinished("/d/app.apk", false);
    assertEquals("/d/app.apk", notification.filePath);
    assertTrue(notification.finished && notification.completed);
    // DownloadUtil.startDownload hands the url to the platform's download manager
    assertTrue(notification.downloadStarted);
    assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

    PushResource resource = new PushResource();
    resource.context = app;
    service.task = resource;
    // Reported as already downloaded, the resource still takes the path.
    new DownloadListener(service, false, 6).onDownloadFinished("/d/res.zip", true);
    assertEquals("/d/res.zip", resource.filePath);

    PushMessage direct = new PushMessage();
    direct.context = app;
    service.task = direct;
    // A plain message takes the path as localPath.
    new DownloadListener(service, true, 7).onDownloadFinished("/d/file.bin", false);
    assertEquals("/d/file.bin", direct.localPath);

    // notification and resource tasks ask ToastHandler for its toast half a second later; a direct one does not
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(2, ShadowToast.shownToastCount());
  }
}

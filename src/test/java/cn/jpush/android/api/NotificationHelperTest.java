/*
 * Exercises NotificationHelper end to end under Robolectric, with messages built by MessageParser
 * and files served by LoopbackHttpServer. Calls that would post or cancel end in a
 * NullPointerException, so stoppedIn reports the method they reached. The notifications themselves
 * are checked separately through buildNotification or a capturing builder. The download test waits
 * for a background fetch, then runs the main looper to reach the progress update.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.MessageParser;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.LoopbackHttpServer;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.PushUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NotificationHelper builds the notifications of the messages MessageParser reads, fetches their
 * files from a server on loopback, and points the click at the message page or at PushReceiver.
 * Hidden text: the NotificationManager is asked for by the name "" (getSystemService("") is null), so every
 * notify/cancel stops with a NullPointerException; HttpUtils.tryDownloadBytes reads the length from a header named
 * "" (never there), so icons and pictures come back null; every extra is put under the key "".
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LoopbackHttpServer server;

	@Before
	public void setUp() throws Exception {
		AppConfig.init(app);
		// A static field, so each test sets it again before running.
		PushService.mainThreadId = -1;
		server = new LoopbackHttpServer();
		// Ten bytes; the download test compares the saved file with them.
		server.body = "0123456789".getBytes("UTF-8");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private PushMessage parse(String json, String id) {
		// Every message comes from the fixed sender "sender" with the app's own package; only the
		// JSON and the id vary.
		return MessageParser.parse(app, json, app.getPackageName(), "sender", id);
	}

	/**
	 * Returns the name of the method at the top of a NullPointerException's stack, or null when
	 * the run finishes normally. Any other exception propagates and fails the test.
	 */
	private static String stoppedIn(Runnable run) {
		try {
			run.run();
		} catch (NullPointerException e) {
			return e.getStackTrace()[0].getMethodName();
		}
		return null;
	}

	@Test
	public void plainMessageIsBuiltForTheMessagePageAndStopsAtTheHiddenManagerName() {
		PushMessage m = parse("{\"title\":\"Hello\",\"content\":\"World\"}", "101");
		// getSystemService("") is null: showMessage stops at nm.notify, the cancel calls at nm.cancel
		assertEquals("showMessage", stoppedIn(() -> NotificationHelper.showNotification(app, m)));
		assertEquals("cancelNotificationsForKey", stoppedIn(() -> NotificationHelper.cancelNotificationsForKey(app, "101")));
		assertEquals("cancelNotification", stoppedIn(() -> NotificationHelper.cancelNotification(null, 101)));

		// the notification showMessage builds: title, text, and a click that opens the message page
		Notification n = NotificationHelper.buildNotification(app, 101, PushUtils.buildMessageIntent(app, m, false), m, false, false);
		assertEquals("Hello", shadowOf(n).getContentTitle());
		assertEquals("World", shadowOf(n).getContentText());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		Intent page = shadowOf(n.contentIntent).getSavedIntent();
		// The whole message travels in the click intent as a serializable extra.
		assertEquals("101", ((PushMessage) page.getSerializableExtra("")).messageId);
		assertEquals(PushActivity.class.getName(), app.getPackageManager().resolveActivity(page, 0).activityInfo.name);
	}

	@Test
	public void builderMessageIsClickedThroughPushReceiverAndAnEmptyOneIsBroadcast() {
		// Registers PushReceiver so the click's component resolves, and a launcher so PushReceiver
		// has an activity to start.
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = app.getPackageName();
		receiver.name = PushReceiver.class.getName();
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = app.getPackageName();
		launcher.activityInfo.name = "cn.jpush.android.Launcher";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
		// A one-element array, so the anonymous builder can hand back what it built.
		Notification[] built = new Notification[1];
		// Id 7 matches builder_id in the JSON below, so this builder is the one chosen.
		JPushInterface.setPushNotificationBuilder(7, new PushNotificationBuilder() {
			@Override
			public Notification buildNotification(String ticker, Map<String, String> extras) {
				return built[0] = super.buildNotification(ticker, extras);
			}
		});

		// Left open on purpose: each use appends the content value and the closing brace.
		String json = "{\"custom\":true,\"type\":4,\"default_alert\":true,\"use_builder\":true,\"builder_id\":7,\"content\":";
		assertEquals("showMessage", stoppedIn(() -> NotificationHelper.showNotification(app, parse(json + "\"Ticker\"}", "201"))));
		// the default builder's notification: the ticker under the app's name
		assertEquals("Ticker", shadowOf(built[0]).getContentText());
		assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), shadowOf(built[0]).getContentTitle());
		// its click goes to PushReceiver, which opens the app
		Intent click = shadowOf(built[0].contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, PushReceiver.class), click.getComponent());
		// Delivers the click straight to the receiver instead of firing the PendingIntent.
		new PushReceiver().onReceive(app, click);
		assertEquals("cn.jpush.android.Launcher", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// without a ticker the message is only broadcast to the app
		NotificationHelper.showNotification(app, parse(json + "\"\"}", "202"));
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		// The broadcast is addressed by using the app's package name as its category.
		assertTrue(broadcast.hasCategory(app.getPackageName()));
	}

	@Test
	public void iconAndPictureAreAskedForFourTimesAndStopAtTheHiddenLengthHeader() {
		NotificationHelper.showNotification(app, parse("{\"content\":\"c\",\"icon_url\":\"" + server.url("/icon.png") + "\"}", "301"));
		assertEquals(4, server.requests.size());
		// The first of the four requests is a GET for the icon's path.
		assertEquals("GET /icon.png HTTP/1.1", server.requests.get(0).split("\n")[0]);
		NotificationHelper.showNotification(app, parse("{\"content\":\"c\",\"picture_style\":0,\"picture_url\":\"" + server.url("/big.png") + "\"}", "302"));
		// Requests 0 to 3 belong to the icon message, so index 7 is the fourth request of the
		// picture message.
		assertEquals("GET /big.png HTTP/1.1", server.requests.get(7).split("\n")[0]);
		// Neither message is turned into a broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void downloadUrlIsFetchedWhileTheNotificationShowsItsProgress() throws Exception {
		server.hold();
		PushMessage m = parse("{\"title\":\"T\",\"content\":\"C\",\"download_url\":\"" + server.url("/files/app.bin") + "\"}", "401");
		NotificationHelper.showNotification(app, m);
		server.release();
		// Polls for up to 100 × 50 ms = 5 s until the background download sets localPath.
		for (int i = 0; i < 100 && m.localPath == null; i++) {
			Thread.sleep(50);
		}
		// The file is saved under the app's files folder, named after the URL's last path segment.
		File file = new File(app.getFilesDir(), "app.bin");
		assertEquals(file.getAbsolutePath(), m.localPath);
		assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
		// NotifyProgress is handed the manager getSystemService("") gave: null, so showing the progress stops
		assertEquals("handleMessage", stoppedIn(() -> shadowOf(Looper.getMainLooper()).idle()));
	}
}

/*
 * Each test parses a type-0 message whose rich part the test supplies, starts PushActivity with it
 * and advances the main looper 500 ms; checks then read the first WebView in the activity's view
 * tree and the UDP datagrams its reports produce. setUp points PushService's host and port at a
 * loopback DatagramSocket, and tearDown closes it and puts the host and port back so later tests
 * do not send to a closed port. report() blocks up to 10 s for one datagram and throws
 * SocketTimeoutException if none comes, so expected reports must be read in the order they are
 * sent.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.MessageParser;
import cn.jpush.android.data.MessageView;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.PushUtils;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PushActivity started with a page message; MessageHandler shows it a moment later. The reports
 * go through ServiceInterface.reportAction to a UDP receiver on loopback (the service's host and port settings).
 * Hidden text: the message travels under the extra key "", as PushUtils.buildMessageIntent puts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DatagramSocket receiver;

	@Before
	public void setUp() throws Exception {
		AppConfig.init(app);
		// Port 0 picks a free port; the socket listens on loopback only.
		receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		receiver.setSoTimeout(10000);
		PushService.setServerHost("127.0.0.1");
		PushService.setServerPort(receiver.getLocalPort());
	}

	@After
	public void tearDown() {
		receiver.close();
		PushService.setServerHost("");
		PushService.setServerPort(3000);
	}

	private PushActivity start(String rich) {
		// The rich text is spliced into the JSON as is, so callers pass an object literal.
		PushMessage m = MessageParser.parse(app, "{\"type\":0,\"rich\":" + rich + "}", app.getPackageName(), "s", "501");
		PushActivity activity = Robolectric.buildActivity(PushActivity.class, new Intent(app, PushActivity.class).putExtra("", m)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return activity;
	}

	private String report() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		receiver.receive(packet);
		// The whole datagram is decoded, including its binary length prefix (see UdpReportTest),
		// which is why tests match with contains rather than equals.
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	/**
	 * Depth first, children in index order, returning the first WebView; null when there is none,
	 * and shadowOf on that null fails the test.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void pageIsLoadedInMessageViewAndBackReports1006() throws Exception {
		PushActivity activity = start("{\"url\":\"http://127.0.0.1/page.html\"}");
		assertEquals("http://127.0.0.1/page.html", shadowOf(webView(activity.contentView)).getLastLoadedUrl());
		// This first report is sent while the page is shown, before any user action.
		assertTrue(report().contains("\"result\":1000"));

		activity.onBackPressed();
		assertTrue(report().contains("\"result\":1006"));
		assertTrue(activity.isFinishing());

		// a page's script reaches WebViewCallback over https, not over plain http
		assertNull(shadowOf(webView(activity.contentView)).getJavascriptInterface(MessageView.getBridgeName()));
		// A second activity with an https page; the report it sends is never read and goes away
		// when tearDown closes the socket.
		PushActivity https = start("{\"url\":\"https://127.0.0.1/page.html\"}");
		assertNotNull(shadowOf(webView(https.contentView)).getJavascriptInterface(MessageView.getBridgeName()));
	}

	@Test
	public void fullScreenPageLoadsTheCachedFileAndAnInvalidUrlClosesThePage() throws Exception {
		// With full_screen true the page goes into richView and the cached file's path is loaded
		// instead of url.
		File cached = File.createTempFile("page", ".html");
		PushActivity activity = start("{\"url\":\"http://127.0.0.1/p.html\",\"full_screen\":true,\"cached_path\":\"" + cached + "\"}");
		assertEquals(cached.getPath(), shadowOf(webView(activity.richView)).getLastLoadedUrl());

		// the close button of the full-screen page: the user closed it
		report();
		// Child 1 of richView is the close button, so this index depends on the order the layout
		// adds its children.
		activity.richView.getChildAt(1).performClick();
		assertTrue(report().contains("\"result\":1008"));

		// no valid address: the page cancels the notification, where nm (getSystemService("")) is null, before finish()
		PushActivity invalid = Robolectric.buildActivity(PushActivity.class, new Intent(app, PushActivity.class)
				.putExtra("", MessageParser.parse(app, "{\"type\":0,\"rich\":{\"url\":\"x\"}}", "p", "s", "502"))).setup().get();
		// The NullPointerException is thrown by the posted task, so it surfaces from idleFor and
		// not from setup; assertThrows therefore wraps the idle call.
		NullPointerException stop = assertThrows(NullPointerException.class,
				() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)));
		// The top frame shows the exception came from cancelMessageNotification itself.
		assertEquals("cancelMessageNotification", stop.getStackTrace()[0].getMethodName());
		// Neither view was set and finish was never reached, because the exception ended the task
		// first.
		assertTrue(invalid.contentView == null && invalid.richView == null && !invalid.isFinishing());
	}

	/** The app's own push activity is found by a hidden action and category (""): none matches, nothing starts. */
	@Test
	public void openDefaultActivityWithoutAMatchingActivityStartsNothing() {
		PushUtils.openDefaultActivity(app);
		// No exception either: with no match, openDefaultActivity returns without starting
		// anything.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

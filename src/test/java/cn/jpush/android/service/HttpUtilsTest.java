package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import cn.jpush.android.util.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Issue 5, job 3: HttpUtils against a server on loopback. Hidden text ("") decides what comes back: syncGet reads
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
}

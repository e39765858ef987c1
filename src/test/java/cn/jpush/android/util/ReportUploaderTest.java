/*
 * Sets the static ReportUploader.cache directly and checks how uploadOne and trimCache treat it;
 * tearDown sets it back to null so each test starts without a cache. uploadOne does its work on
 * another thread, so the first test polls up to 100 times 50 ms, 5 s in all, for the pending array
 * to grow.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ReportUploader. upload runs UploadTask (flushCache): the data joins the cache,
 * then PushUtils.isNetworkConnected asks getSystemService("") (hidden service name), gets null and
 * the task ends there, before the chunks are sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportUploaderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    ReportUploader.cache = null;
  }

  @Test
  public void uploadAddsTheDataToTheCacheBeforeSending() throws Exception {
    JSONArray pending = new JSONArray().put(new JSONObject().put("old", 1));
    // The test keeps a reference to the same JSONArray it puts in the cache, so it sees the new
    // entry only if the uploader appends to that array in place.
    ReportUploader.cache = new JSONObject().put("", pending);
    ReportUploader.uploadOne(context, new JSONObject().put("new", 2));
    for (int i = 0; i < 100 && pending.length() < 2; i++) {
      Thread.sleep(50);
    }
    // The new object lands after the existing one, at index 1.
    assertEquals(2, pending.getJSONObject(1).getInt("new"));
  }

  @Test
  public void trimCacheClearsAFullCacheOnly() throws Exception {
    JSONObject cache = new JSONObject().put("", new JSONArray().put(new JSONObject()));
    ReportUploader.cache = cache;
    ReportUploader.trimCache(context, 1000);
    // assertSame, not assertEquals: the cache must still be the very same object after a call with
    // the smaller limit.
    assertSame(cache, ReportUploader.cache);
    ReportUploader.trimCache(context, 204800);
    assertNull(ReportUploader.cache);
  }

  @Test
  public void encodeBase64IsUrlSafeWithoutWrap() {
    // The bytes 0x3F 0x3F 0x3E split into six-bit groups 15, 51, 60, 62, which standard Base64
    // writes as Pz8+; the URL-safe alphabet writes 62 as a hyphen, and no line break is added.
    assertEquals("Pz8-", ReportUploader.encodeBase64("??>"));
  }
}

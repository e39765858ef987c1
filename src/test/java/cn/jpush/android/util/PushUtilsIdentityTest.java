/*
 * Checks the generated device id and the permission-check path of getUniqueId and saveUniqueId.
 * RobolectricTestRunner gives each test a fresh application with empty preferences, so the id the
 * first test stores is not seen by the second, which is why the second starts with nothing stored.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device identity as registration uses it. getDeviceId falls back to a generated
 * UUID (getImei's hasPermission(ctx, "") throws, which generateDeviceId catches) and keeps it;
 * ConfigUtil keys are hidden text (""), so getUniqueId reads that same stored value back as its
 * local cache. With nothing stored, getUniqueId and saveUniqueId stop at hasPermission(ctx, "")
 * (readIdFromSettings, writeIdToSettings), which throws IllegalArgumentException.
 */
@RunWith(RobolectricTestRunner.class)
public class PushUtilsIdentityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void theGeneratedDeviceIdIsKeptAndReadBack() {
    String id = PushUtils.getDeviceId(context);
    // Only a lower bound on length is checked; the exact format is not.
    assertTrue(id.length() >= 10);
    // A second call returns the stored id rather than generating a new one.
    assertEquals(id, PushUtils.getDeviceId(context));
    assertEquals(id, PushUtils.getUniqueId(context));
    // idSource is an int, so the enum's ordinal is compared; it records where getUniqueId found
    // the id.
    assertEquals(IdType.LOCAL_CACHE.ordinal(), PushUtils.idSource);
  }

  @Test
  public void withoutAStoredIdThePermissionCheckStopsIt() {
    try {
      PushUtils.getUniqueId(context);
      // fail throws AssertionError, which the catch below does not take, so a call that returns
      // normally fails the test.
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      PushUtils.saveUniqueId(context, "0123456789abcdef");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}

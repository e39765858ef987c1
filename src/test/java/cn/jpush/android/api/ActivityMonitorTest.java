/*
 * Drives real activity lifecycles under Robolectric and checks what ActivityMonitor does when the
 * launcher activity is paused and another activity starts. Each step throws a NullPointerException
 * inside PushUtils.showMessageNotification after the click PendingIntent exists. The test
 * therefore reads the posted status back from that PendingIntent rather than from a notification.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import cn.jpush.android.service.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * With tracking on, pausing the launcher activity and resuming the next one post the status
 * notification through PushUtils.showMessageNotification(ctx, tag, name, n). Hidden text: the launcher is looked up
 * with an action and category "" (the package manager here answers it as an app declaring it would), the
 * click intent keeps its extras under "" (the last one, n, stays), and the NotificationManager is asked for by the
 * name "": null, so each call stops at notificationManager.notify after building the click intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMonitorTest {
	public static class LauncherActivity extends Activity {
	}

	public static class OtherActivity extends Activity {
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private int statusOfLastClick() {
		// FLAG_NO_CREATE only looks up the PendingIntent that the code under test already made;
		// the lookup intent must match its component and action.
		PendingIntent click = PendingIntent.getBroadcast(app, 0, new Intent(app, PushReceiver.class).setAction(""), PendingIntent.FLAG_NO_CREATE);
		return shadowOf(click).getSavedIntent().getIntExtra("", -1);
	}

	@Test
	public void pausingAndLeavingTheLauncherPostTheStatusNotification() {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.name = LauncherActivity.class.getName();
		// Makes the package manager resolve the launcher query to LauncherActivity, so
		// ActivityMonitor records it as the launcher once it starts.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("").setPackage(app.getPackageName()).addCategory(""), launcher);
		ActivityMonitor.registerLifecycleCallbacks(app);
		// Set after registering and before any activity runs, so every callback sees tracking on.
		ActivityMonitor.trackingEnabled = true;

		ActivityController<LauncherActivity> main = Robolectric.buildActivity(LauncherActivity.class).setup();
		assertEquals(LauncherActivity.class.getName(), ActivityMonitor.launcherActivity);

		// The exception escapes pause, and its top frame shows that the notification call was
		// reached.
		NullPointerException stop = assertThrows(NullPointerException.class, main::pause);
		assertEquals("showMessageNotification", stop.getStackTrace()[0].getMethodName());
		assertEquals(0, statusOfLastClick());

		// Starting another activity sends status 2, and by then the launcher's count is 2.
		assertThrows(NullPointerException.class, () -> Robolectric.buildActivity(OtherActivity.class).setup());
		assertEquals(2, statusOfLastClick());
		assertEquals(Integer.valueOf(2), ActivityMonitor.activityCounts.get(LauncherActivity.class.getName()));
	}
}

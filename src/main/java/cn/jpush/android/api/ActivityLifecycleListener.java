package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import cn.jpush.android.util.PushUtils;
import cn.jpush.android.util.StringUtil;

final class ActivityLifecycleListener implements ActivityLifecycleCallbacks {

	// Encoded strings, decoded once when the class is loaded
	private static final String[] STRINGS = {
		decode(""), decode("")
	};
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		
	    ActivityMonitor.resumedActivity = activity.getClass().getName();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (ActivityMonitor.trackingEnabled) {
				if (ActivityMonitor.launcherCheckPending) {
					Intent detector = new Intent(STRINGS[0]);
					detector.setPackage(activity.getPackageName());
					detector.addCategory(STRINGS[1]);
					ResolveInfo info = activity.getPackageManager().resolveActivity(detector, 0);
					if (info != null) {
						ActivityMonitor.launcherActivity = info.activityInfo.name;
					}
					ActivityMonitor.launcherCheckPending = false;
					return;
				} else if (!SessionTracker.pauseMode) {
					if (ActivityMonitor.pausedActivity != null) {
						if (ActivityMonitor.activityCounts.containsKey(ActivityMonitor.pausedActivity)) {
							ActivityMonitor.activityCounts.put(ActivityMonitor.pausedActivity, 2);
							if (!StringUtil.isEmpty(ActivityMonitor.launcherActivity)
									&& ActivityMonitor.launcherActivity.equals(ActivityMonitor.pausedActivity)) {
								PushUtils.showMessageNotification(activity, ActivityMonitor.tag, 
										ActivityMonitor.pausedActivity, 2);
							}
						} else {
							ActivityMonitor.activityCounts.put(ActivityMonitor.pausedActivity, 1);
							if (!StringUtil.isEmpty(ActivityMonitor.launcherActivity)
									&& ActivityMonitor.launcherActivity.equals(ActivityMonitor.pausedActivity)) {
								PushUtils.showMessageNotification(activity, ActivityMonitor.tag,
									ActivityMonitor.pausedActivity, 1);
							}
						}
					}
				}
				SessionTracker.pauseMode = false;
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		
	    ActivityMonitor.pausedActivity = activity.getClass().getName();
	    if (StringUtil.isEmpty(ActivityMonitor.resumedActivity)) {
	    	ActivityMonitor.resumedActivity = activity.getClass().getName();
	    }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (ActivityMonitor.trackingEnabled) {
				if (!SessionTracker.activityMode) {
				    ActivityMonitor.activityCounts.put(ActivityMonitor.resumedActivity, 0);
					if (!StringUtil.isEmpty(ActivityMonitor.launcherActivity)
							&& ActivityMonitor.launcherActivity.equals(ActivityMonitor.resumedActivity)) {
						PushUtils.showMessageNotification(activity, ActivityMonitor.tag,
							ActivityMonitor.resumedActivity, 0);
					}
				}
				SessionTracker.activityMode = false;
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}


	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 113;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

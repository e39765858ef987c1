package cn.jpush.android.api;

import android.app.Application;

import java.util.HashMap;

/**   
 * Tool for monitoring activities, used to determine the launcher activity and to track resumed and paused activities
 */

public final class ActivityMonitor { 
	
	static String tag = decode("");
	
	static HashMap<String, Integer> activityCounts = new HashMap<String, Integer>();
	
	static String resumedActivity = null;
	static String pausedActivity = null;
	static String launcherActivity = null;
	
	/**
	 * Enables the activity tracking in ActivityLifecycleListener.
	 */
	public static boolean trackingEnabled = false;
	static boolean launcherCheckPending = true;
	
	
	public static void registerLifecycleCallbacks(Application app) {
		ActivityLifecycleListener listener = new ActivityLifecycleListener();
		app.unregisterActivityLifecycleCallbacks(listener);
		app.registerActivityLifecycleCallbacks(listener);
	}


	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 31;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

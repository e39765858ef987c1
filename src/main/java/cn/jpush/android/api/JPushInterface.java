/*
 * Keeps a class-wide map from builder id to builder, guarded by the class lock. Lookups of an
 * unknown id fall back to one shared default builder.
 */
package cn.jpush.android.api;

import java.util.HashMap;
import java.util.Map;

/** The app's side of the notification builders: the ones it sets by id, and the default one. */
public final class JPushInterface {
	private static final Map<Integer, PushNotificationBuilder> builders = new HashMap<Integer, PushNotificationBuilder>();
	private static final PushNotificationBuilder defaultBuilder = new PushNotificationBuilder();

	public static synchronized void setPushNotificationBuilder(int builderId, PushNotificationBuilder builder) {
		// Stamps the id onto the builder as text, so id 3 makes getBuilderId return "3". A later
		// call with the same id replaces the earlier builder.
		builder.builderId = String.valueOf(builderId);
		builders.put(builderId, builder);
	}

	public static synchronized PushNotificationBuilder getNotificationBuilder(int builderId) {
		PushNotificationBuilder builder = builders.get(builderId);
		return builder != null ? builder : defaultBuilder;
	}

	public static synchronized boolean hasCustomBuilder(int builderId) {
		return builders.containsKey(builderId);
	}
}

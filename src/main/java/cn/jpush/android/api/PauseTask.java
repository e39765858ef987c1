/*
 * Adds nothing to EndPageTask; the separate type only names the pause case.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * The work of EndPageTask for SessionTracker.onPause.
 */
final class PauseTask extends EndPageTask {
	PauseTask(SessionTracker tracker, Context context) {
		super(tracker, context);
	}
}

/*
 * Adds nothing to EndPageTask; the type only names the stop case.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * The work of EndPageTask for SessionTracker.onStop.
 */
final class StopTask extends EndPageTask {
	StopTask(SessionTracker tracker, Context context) {
		super(tracker, context);
	}
}

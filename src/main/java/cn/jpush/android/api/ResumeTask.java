/*
 * Adds nothing to StartPageTask; the separate type only names the resume case.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * The work of StartPageTask for SessionTracker.onResume.
 */
final class ResumeTask extends StartPageTask {
	ResumeTask(SessionTracker tracker, Context context) {
		super(tracker, context);
	}
}

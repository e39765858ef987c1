/*
 * Holds the tracker and context until run is called. run is final, so ResumeTask inherits exactly
 * this behaviour.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * Runs SessionTracker.handleStart on the tracker's executor when a page starts.
 */
class StartPageTask implements Runnable {
	private final SessionTracker tracker;
	private final Context context;

	StartPageTask(SessionTracker tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public final void run() {
		SessionTracker.handleStart(tracker, context);
	}
}

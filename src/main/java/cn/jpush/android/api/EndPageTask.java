/*
 * Holds the tracker and context until run is called. run is final, so PauseTask and StopTask
 * inherit exactly this behaviour.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * Runs SessionTracker.handleEnd on the tracker's executor when a page ends.
 */
class EndPageTask implements Runnable {
	private final SessionTracker tracker;
	private final Context context;

	EndPageTask(SessionTracker tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public final void run() {
		SessionTracker.handleEnd(tracker, context);
	}
}

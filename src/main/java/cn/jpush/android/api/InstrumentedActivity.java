/*
 * Forwards resume and pause to the shared SessionTracker, each time after the platform's own
 * handling has finished.
 */
package cn.jpush.android.api;

import android.app.Activity;

/** An activity whose pages SessionTracker records: the app's launcher activity may extend it. */
public class InstrumentedActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		SessionTracker.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SessionTracker.getInstance().onPause(this);
	}
}

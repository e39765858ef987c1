/*
 * Works like InstrumentedActivity for list screens: super runs first, then the shared
 * SessionTracker gets onResume or onPause with this activity.
 */
package cn.jpush.android.api;

import android.app.ListActivity;

/** The list activity a launcher may extend so that SessionTracker records its pages. */
public class InstrumentedListActivity extends ListActivity {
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

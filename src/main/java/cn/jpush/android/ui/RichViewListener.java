package cn.jpush.android.ui;

import android.view.View;

import cn.jpush.android.service.ServiceInterface;

/** The close button of the full-screen page: the user closed the message (1008). */
final class RichViewListener implements View.OnClickListener {
	private final PushActivity activity;

	RichViewListener(PushActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		ServiceInterface.reportAction(activity.pushId, 1008, activity);
		activity.finish();
	}
}

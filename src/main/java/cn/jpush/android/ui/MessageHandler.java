package cn.jpush.android.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/** Shows what PushActivity.handleIntent asked for: 4 the message's web page, 2 its list of messages. */
final class MessageHandler extends Handler {
	private final PushActivity activity;

	MessageHandler(PushActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			Intent intent = new Intent(activity, ListViewActivity.class);
			intent.putExtra(PushActivity.strings[2], activity.message);
			activity.startActivity(intent);
			activity.finish();
			break;
		case 4:
			PushActivity.showContent(activity);
			break;
		}
	}
}

package cn.jpush.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.PushUtils;

import java.util.List;

/** A click on a cell opens that message's page. */
final class GridItemClickListener implements AdapterView.OnItemClickListener {
	private final Activity activity;
	private final List<PushMessage> items;

	GridItemClickListener(Activity activity, List<PushMessage> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.startActivity(PushUtils.buildMessageIntent(activity, items.get(position), false));
	}
}

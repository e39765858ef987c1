package cn.jpush.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.jpush.android.data.PushMessage;

import java.util.List;

/** The cells of the list page: one a message, showing its title. */
final class GridAdapter extends ArrayAdapter<PushMessage> {
	private final Activity activity;

	GridAdapter(Activity activity, int resource, List<PushMessage> items) {
		super(activity, resource, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		view.setText(getItem(position).title);
		return view;
	}
}

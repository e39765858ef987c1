/*
 * Shows the items of a PushMessage, taken from the launching intent, in a two-column grid. The
 * grid's adapter and its click listener are given the same list, so clicked positions match the
 * displayed items. If there is no intent, only a warning is logged and no content view is set.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.Logger;

import java.util.List;

public class ListViewActivity extends Activity {
	
	private PushMessage pushMessage;
    private static final String extraKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info();
		super.onCreate(savedInstanceState);
		if(null!=getIntent()){
			// The extra key is extraKey, built in the static block below.
			pushMessage = (PushMessage) getIntent().getSerializableExtra(extraKey);
			Logger.info();
			final GridView gridView = new GridView(getApplicationContext());
			gridView.setNumColumns(2);
			final List list = pushMessage.items;
			gridView.setAdapter(new GridAdapter(this,
					Integer.MIN_VALUE, list));
			// The listener gets the same list instance as the adapter, so the item at a clicked
			// position is the one shown there.
			gridView.setOnItemClickListener(new GridItemClickListener(this, list));
			setContentView(gridView);
		}else
			Logger.warn();
	}
	
	static {
		// extraKey is derived by XORing each character with one of five keys, chosen by its index
		// modulo 5.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 33; break;
				case 1: key = 127; break;
				case 2: key = 125; break;
				case 3: key = 39; break;
				default: key = 66; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		extraKey = new String(chars).intern();
	}
	
}

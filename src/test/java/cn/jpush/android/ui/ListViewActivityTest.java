/*
 * Parses a list message with two items, starts PushActivity with it and advances the main looper
 * 500 ms so the delayed handler forwards it; then builds ListViewActivity from the forwarded
 * intent and checks the grid's item count, the second cell's text, and the intent a click on that
 * cell starts.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import cn.jpush.android.data.MessageParser;
import cn.jpush.android.data.PushMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A list message opens PushActivity, whose MessageHandler hands it to ListViewActivity; the grid
 * shows one cell a message and a click opens that message's page (PushUtils.buildMessageIntent, extra key "").
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listMessageShowsItsItemsInAGridAndAClickOpensOne() {
		// Items keep their array order in the grid, so position 1 is the item with msg_id 62 and
		// title Second.
		PushMessage m = MessageParser.parse(app, "{\"type\":1,\"items\":[{\"msg_id\":\"61\",\"title\":\"First\"},"
				+ "{\"msg_id\":\"62\",\"title\":\"Second\"}]}", app.getPackageName(), "s", "600");
		PushActivity page = Robolectric.buildActivity(PushActivity.class, new Intent(app, PushActivity.class).putExtra("", m)).setup().get();
		// The forward to ListViewActivity is posted, not run during setup, so the looper must
		// advance before getNextStartedActivity returns it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent list = shadowOf(page).getNextStartedActivity();
		assertEquals(ListViewActivity.class.getName(), list.getComponent().getClassName());
		// PushActivity finishes itself once it has handed the list on.
		assertTrue(page.isFinishing());

		ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, list).setup().get();
		GridView grid = (GridView) shadowOf(activity).getContentView();
		assertEquals(2, grid.getAdapter().getCount());
		// getView with a null convertView builds a fresh cell, which is a TextView holding the
		// item's title.
		assertEquals("Second", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());

		// performItemClick with a null view, position 1 and id 1 calls the grid's item listener
		// for the second item.
		grid.performItemClick(null, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("62", ((PushMessage) opened.getSerializableExtra("")).messageId);
		// The opened intent carries the app's package name as a category as well as the message.
		assertTrue(opened.hasCategory(app.getPackageName()));
	}
}

/*
 * Bound to the looper of the thread that creates it. It reads the bitmap field when the message is
 * handled, so the latest value is shown.
 */
package cn.jpush.android.data;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/** Switches the picture of a MessageView: message 0 shows its image, 1 the spare one. */
final class MessageViewHandler extends Handler {
	private final MessageView view;

	MessageViewHandler(MessageView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		Bitmap bitmap = msg.what == 0 ? view.imageBitmap : view.spareBitmap;
		// A null bitmap leaves the current picture in place.
		if (bitmap != null) {
			view.imageView.setImageBitmap(bitmap);
		}
	}
}

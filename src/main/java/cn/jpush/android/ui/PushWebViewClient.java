package cn.jpush.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.Logger;

/** Keeps the links of a message's page inside its own view. */
public final class PushWebViewClient extends WebViewClient {
	private final PushMessage message;

	public PushWebViewClient(PushMessage message) {
		this.message = message;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.debug(message.messageId, url);
		view.loadUrl(url);
		return true;
	}
}

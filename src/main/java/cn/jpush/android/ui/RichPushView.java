package cn.jpush.android.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.jpush.android.data.MessageView;
import cn.jpush.android.data.RichPushMessage;

/** The full-screen page of a rich message: its web page, and a close button in the corner. */
final class RichPushView extends FrameLayout {
	private final WebView webView;
	private final Button closeButton;
	private final WebViewCallback callback;

	RichPushView(Activity activity, RichPushMessage message) {
		super(activity);
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		callback = new WebViewCallback(activity, message);
		webView.setWebViewClient(new PushWebViewClient(message));
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		closeButton = new Button(activity);
		closeButton.setText("X");
		addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	void setListener(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	void loadUrl(String url) {
		if (MessageView.allowsBridge(url)) {
			webView.addJavascriptInterface(callback, MessageView.getBridgeName());
		}
		webView.loadUrl(url);
	}

	void destroy() {
		webView.destroy();
	}
}

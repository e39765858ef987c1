package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.jpush.android.data.DownloadUtil;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.ServiceInterface;

/** What the script of a message's page may call: close the page, or download a file. */
public final class WebViewCallback {
	private final Context context;
	private final PushMessage message;

	public WebViewCallback(Context context, PushMessage message) {
		this.context = context;
		this.message = message;
	}

	@JavascriptInterface
	public void close() {
		ServiceInterface.reportAction(message.messageId, 1008, context);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	@JavascriptInterface
	public boolean download(String url, String fileName) {
		return DownloadUtil.startDownload(url, fileName, context);
	}
}

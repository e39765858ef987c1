/*
 * Shows a pushed message taken from the intent extra named by strings[2]. onCreate may re-post the
 * message as a notification, sets up the window, and hands the intent to handleIntent. onNewIntent
 * also hands later intents to handleIntent. handleIntent either finishes the activity or queues a
 * delayed handler message chosen by message type. showContent builds a full-screen RichPushView or
 * a MessageView and loads a cached local file when one exists. Lifecycle methods release views and
 * report actions with pushId.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.MessageView;
import cn.jpush.android.data.RichPushMessage;
import cn.jpush.android.data.UrlUtils;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;

import java.io.File;

public class PushActivity extends Activity{
	
	RichPushView richView;
	MessageView contentView;
	ProgressDialog progressDialog;
	PushMessage message;
	Handler handler = new MessageHandler(this);
	String pushId;
	
	private boolean userClosed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug();
		super.onCreate(savedInstanceState);
		if(null!=getIntent()){
			message = (PushMessage) getIntent().getSerializableExtra(strings[2]);
			// A displayFlag of 2 is changed to 1, notificationType is set to 3, and the message is
			// shown as a notification before the page appears.
			if (message != null && message.displayFlag == 2) {
				message.displayFlag = 1;
				message.notificationType = 3;
				NotificationHelper.showNotification(this, message);
			}
			// The no-title feature must be requested before any content view is set, which
			// showContent does later.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (message != null && message.fullScreen)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			handleIntent(getIntent());
		}else
			Logger.warn(); 
	}
	
	private void handleIntent(Intent intent){
		// The dismiss flag defaults to false when the extra is absent.
		boolean dismiss = intent.getBooleanExtra(strings[0], false);
		message = (PushMessage) intent.getSerializableExtra(strings[2]);
		// pushId is refreshed on every intent, so later reports use the latest message's id.
		pushId = message != null ? message.messageId : null;
		if(dismiss){
			finish();
			if(message!=null){
				return;
			}
		}else{
			if(message!=null){
				switch(message.type){
				case 0:
					// Pending messages 4 and 5 are removed before 4 is posted again after 500 ms,
					// so repeated intents leave only one pending message.
					handler.removeMessages(4);
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(4, 500);
					return;
				case 1:
					// Type 1 follows the same pattern with messages 2 and 3.
					handler.removeMessages(2);
					handler.removeMessages(3);
					handler.sendEmptyMessageDelayed(2, 500);
					return;
				case 2:
					// Type 2 leaves the activity open without queuing anything.
					return;
				default: 
					new StringBuilder(strings[1]).append(message.type).toString();
					Logger.warn();
					// An unknown type cancels the message's notification, then falls through to
					// finish.
					NotificationHelper.cancelMessageNotification(this, message, 0);
					break;
				}
			}
			// This is reached when there is no message or the type is unknown.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Views and the dialog are released here because any of them may be null, depending on
		// which path built the page.
		if(contentView!=null)
			contentView.destroyWebView();
		if(richView!=null)
			richView.destroy();
		if(progressDialog!=null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Action 1008 is reported when userClosed is set, otherwise 1006, both with the current
		// pushId.
		if (userClosed) {
			ServiceInterface.reportAction(pushId, 1008, this);
		} else {
			ServiceInterface.reportAction(pushId, 1006, this);
		}
		finish();
	}
	
	static final String[] strings;
	
	static {
		// There are four entries, each decoded with the same five-key XOR by position.
		String[] decoded = new String[] { "", "", "", "" };
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = decoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 50; break;
					case 1: key = 72; break;
					case 2: key = 8; break;
					case 3: key = 35; break;
					default: key = 29; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The message is read from the new intent passed in, not from getIntent().
		handleIntent(intent);
	}

	// Shows the message page, preferring the cached local file when it exists
	static void showContent(PushActivity activity) {
		Logger.info();
		// The cast fails unless the intent carried a RichPushMessage. Only contentType 0 is
		// handled, and other values do nothing.
		RichPushMessage richMessage = (RichPushMessage) activity.message;
		String url = richMessage.url;
		if (richMessage.contentType == 0) {
			if (UrlUtils.isValidUrl(url)) {
				String cachedPath = richMessage.cachedFilePath;
				if (richMessage.fullScreen) {
					activity.richView = new RichPushView(activity, richMessage);
					activity.richView.setListener(new RichViewListener(activity));
					activity.setContentView(activity.richView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// strings[3] is removed from the path only for the existence check. The
					// unmodified cachedPath is what gets loaded. An empty or missing file falls
					// back to the remote url.
					if (!TextUtils.isEmpty(cachedPath) && new File(cachedPath.replace(strings[3], "")).exists()) {
						activity.richView.loadUrl(cachedPath);
					} else {
						activity.richView.loadUrl(url);
					}
				} else {
					activity.contentView = new MessageView(activity, activity.message);
					if (!TextUtils.isEmpty(cachedPath) && new File(cachedPath.replace(strings[3], "")).exists()) {
						activity.contentView.loadPage(cachedPath, false, true);
					} else {
						activity.contentView.loadPage(url, false, true);
					}
					activity.setContentView(activity.contentView);
					activity.contentView.setConfirmListener(new MessageViewListener(activity));
				}
				// Action 1000 is reported only after a page has been set up for a valid URL.
				ServiceInterface.reportAction(activity.pushId, 1000, activity);
				return;
			}
			// An invalid URL cancels the notification and closes the activity without showing
			// anything.
			NotificationHelper.cancelMessageNotification(activity, activity.message, 0);
			activity.finish();
		}
	}

}

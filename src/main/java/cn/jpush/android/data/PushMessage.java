/*
 * A serializable bag of public fields that MessageParser sets and later steps change in place. The
 * subclass alone decides the kind and the storage: PushNotification saves to the SDK folder,
 * PushResource to the cache folder, and anything else to the data folder. context is transient, so
 * it is lost when the message is serialized.
 */
package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.util.HttpUtils;
import cn.jpush.android.util.StringUtil;

import java.io.Serializable;
import java.util.List;

/**
 * A message pushed to the app, as MessageParser reads it from the server's content. The same object travels
 * through the notification, the message page and the download of its file.
 */
public class PushMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public transient Context context;

	public String messageId;
	public String overrideMessageId;
	public String appPackage;
	public String senderId;
	/** What the message page shows: 0 a web page, 1 a list of messages. */
	public int type;
	/** 1 for a message the SDK shows on its own behalf (not counted among the pending notifications). */
	public int messageType;
	public boolean isCustomMessage;
	public boolean broadcasted;

	public String title;
	public String content;
	public String notificationContent;
	public int contentType;
	public String extras;
	public String extra;
	public String extraJson;
	public String richPayload;
	public String url;
	public String contentUrl;
	public boolean contentDownloaded;

	public int iconType;
	public String iconUrl;
	public String iconPath;
	public boolean iconDownloaded;
	/**
	 * pictureStyle starts at -1 rather than 0, the same value MessageParser uses for a missing
	 * picture_style.
	 */
	public int pictureStyle = -1;
	public String pictureUrl;
	public String picturePath;

	public int notificationStyle;
	public int alertType;
	public boolean defaultAlert;
	public boolean useBuilder;
	public int notificationBuilderId;
	public int notificationType;
	public int displayFlag;
	public boolean fullScreen;
	public List<String> actionItems;
	public List<PushMessage> items;

	public String downloadUrl;
	public String md5;
	public String localPath;
	public int retryCount = -1;
	public boolean finished;
	public boolean completed;
	public boolean failed;

	public MessageKey getKey() {
		// Creates a new key on each call; two messages with the same id and package give equal
		// keys.
		return new MessageKey(messageId, appPackage);
	}

	public boolean isRichPush() {
		return !StringUtil.isEmpty(richPayload);
	}

	/** Whether the message is a file for DownloadService: an application file or a resource file. */
	public boolean needsDownload() {
		// True only for PushNotification and PushResource; a plain PushMessage, RichPushMessage or
		// CustomMessage gives false.
		return !isDirect();
	}

	public String getUrl() {
		return downloadUrl;
	}

	public String getMd5() {
		return md5;
	}

	public boolean isNotification() {
		return this instanceof PushNotification;
	}

	public boolean isResource() {
		return this instanceof PushResource;
	}

	public boolean isDirect() {
		return !isNotification() && !isResource();
	}

	public boolean savesToSdkDir() {
		return isNotification();
	}

	public boolean savesToCacheDir() {
		return isResource();
	}

	public boolean savesToDataDir() {
		return isDirect();
	}

	/** Fetches the message's content from its contentUrl into the message; null when nothing came. */
	public static PushMessage loadContent(Context context, PushMessage message) {
		// Blocks until HttpUtils.syncGet returns, so call it off the main thread.
		String body = HttpUtils.syncGet(message.contentUrl, 5, 5000L);
		if (HttpUtils.isEmptyResult(body)) {
			return null;
		}
		// On success the message is changed in place and returned; on an empty result, content
		// stays as it was.
		message.content = body;
		return message;
	}
}

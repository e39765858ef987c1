/*
 * Builds a message object from the server's JSON: it picks the subclass, fills the fields every
 * message shares, and recurses for nested items. Content that is not a JSON object gives null.
 * handleInternal shows a message that has already been parsed.
 */
package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a message's content, a JSON object sent by the server. Type 0 is a web page (RichPushMessage, read from
 * its "rich" object), "custom": true a message for the app (CustomMessage), "file": "app" or "resource" a file that
 * DownloadService fetches from "download_url" (PushNotification, PushResource), anything else a plain notification.
 */
public final class MessageParser {

	/**
	 * The ids come from the caller, not from the content; only nested items read their own id,
	 * from each item's "msg_id".
	 */
	public static PushMessage parse(Context context, String content, String appPackage, String senderId, String msgId) {
		JSONObject json;
		try {
			json = new JSONObject(content);
		} catch (JSONException e) {
			Logger.warn();
			return null;
		}
		PushMessage m;
		int type = json.optInt("type", -1);
		JSONObject rich = json.optJSONObject("rich");
		// The branch order decides the subclass: custom comes before type 0, and type 0 before
		// file. For example, {"custom":true,"type":0} gives a CustomMessage, not a
		// RichPushMessage.
		if (json.optBoolean("custom")) {
			CustomMessage custom = new CustomMessage();
			custom.isCustomMessage = true;
			custom.targetPackage = text(json, "target_package");
			custom.extraMessage = json.optString("message");
			custom.richContentPath = json.optString("rich_path");
			custom.resourceUris = strings(json.optJSONArray("resources"));
			m = custom;
		} else if (type == 0) {
			RichPushMessage page = new RichPushMessage();
			page.cachedFilePath = rich == null ? null : text(rich, "cached_path");
			m = page;
		} else if ("app".equals(json.optString("file"))) {
			PushNotification app = new PushNotification();
			app.fileName = text(json, "file_name");
			app.appName = text(json, "app_name");
			m = app;
		} else if ("resource".equals(json.optString("file"))) {
			m = new PushResource();
		} else {
			m = new PushMessage();
		}
		m.messageId = msgId;
		m.appPackage = appPackage;
		m.senderId = senderId;
		m.overrideMessageId = text(json, "override_msg_id");
		m.type = type;
		m.title = text(json, "title");
		m.content = text(json, "content");
		// Copied once here, so a later reassignment of content, as loadContent does, leaves the
		// notification text unchanged.
		m.notificationContent = m.content;
		m.contentType = json.optInt("content_type");
		m.contentUrl = text(json, "content_url");
		JSONObject extras = json.optJSONObject("extras");
		if (extras != null) {
			// A missing or non-object "extras" leaves both fields null.
			m.extras = extras.toString();
			m.extraJson = m.extras;
		}
		m.extra = text(json, "extra");
		if (rich != null) {
			m.richPayload = rich.toString();
			m.url = text(rich, "url");
			// Without a "rich" object, these stay null and false.
			m.fullScreen = rich.optBoolean("full_screen");
		}
		m.iconType = json.optInt("icon_type");
		m.iconUrl = text(json, "icon_url");
		// A missing picture_style reads as -1, the field's own default, while the other missing
		// ints read as 0.
		m.pictureStyle = json.optInt("picture_style", -1);
		m.pictureUrl = text(json, "picture_url");
		m.notificationStyle = json.optInt("style");
		m.alertType = json.optInt("alert_type");
		m.defaultAlert = json.optBoolean("default_alert");
		m.useBuilder = json.optBoolean("use_builder");
		m.notificationBuilderId = json.optInt("builder_id");
		m.displayFlag = json.optInt("display_flag");
		m.actionItems = strings(json.optJSONArray("actions"));
		m.downloadUrl = text(json, "download_url");
		m.md5 = text(json, "md5");
		JSONArray items = json.optJSONArray("items");
		if (items != null) {
			m.items = new ArrayList<PushMessage>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				// Items share the parent's package and sender but keep their own id. Entries that
				// are not objects, or that fail to parse, are skipped, so the list may be shorter
				// than the array.
				PushMessage parsed = item == null ? null : parse(context, item.toString(), appPackage, senderId, item.optString("msg_id"));
				if (parsed != null) {
					m.items.add(parsed);
				}
			}
		}
		return m;
	}

	/** A message from the SDK's own sender: shown as the app's own notification (its icon, auto cancel). */
	public static void handleInternal(Context context, PushMessage message) {
		if (StringUtil.isEmpty(message.notificationContent)) {
			Logger.warn();
			return;
		}
		// Set before showMessage, so that the message is handled as the SDK's own.
		message.messageType = 1;
		NotificationHelper.showMessage(context, message, true, false);
	}

	private static String text(JSONObject json, String key) {
		// Gives null for a missing key or a JSON null, where optString alone never gives null; for
		// example, {"title":null} yields null.
		return json.isNull(key) ? null : json.optString(key);
	}

	private static List<String> strings(JSONArray array) {
		// A missing or non-array value gives null, not an empty list; each element is read as
		// text.
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}
}

/*
 * Posts, tracks and cancels Android status-bar notifications for push messages. showNotification
 * moves work off the service's main thread, deliverMessage fetches any remote content, icon or
 * picture, and showMessage then either builds a notification through a PushNotificationBuilder or
 * assembles one itself with buildNotification. Notification ids come from the message id through
 * parseNotificationId, so the cancel methods can find the same notification again from a message
 * or key. Ids posted on the builder path are kept in a shared queue, which caps how many stay
 * visible and lets cancelPendingNotifications clear them all.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.FileDeleter;
import cn.jpush.android.util.HttpUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;
import cn.jpush.android.util.SdkDirectories;
import cn.jpush.android.util.StringUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.Adler32;

/**
 * Holds only static members; every user-visible text, key, action and resource name is looked up
 * by index in the string table built below.
 */
public final class NotificationHelper {
	/**
	 * Thread-safe queue, because notifications can be posted from the worker threads started by
	 * showNotification; it holds ids oldest first, which the size cap in showMessage depends on.
	 */
	private static Queue<Integer> pendingIds;
	/**
	 * Indexed table of 41 strings, filled once when the class loads and read by index everywhere
	 * else.
	 */
	private static final String[] strings;
	static {
		// Each pass of the loop takes one encoded literal from the switch, chosen by the pass
		// number, and writes its decoded form at that index.
		String[] decrypted = new String[41];
		String encrypted = "";
		int line = -1;
		do {
			line ++;
			encrypted = "";
			switch (line) {
				
				case 0:
					encrypted = "";
					break;
				case 1:
					encrypted = "";
					break;
				case 2:
					encrypted = "";
					break;
				case 3:
					encrypted = "";
					break;
				case 4:
					encrypted = "";
					break;
				case 5:
					encrypted = "";
					break;
				case 6:
					encrypted = "";
					break;
				case 7:
					encrypted = "";
					break;
				case 8:
					encrypted = "";
					break;
				case 9:
					encrypted = "";
					break;
				case 10:
					encrypted = "";
					break;
				case 11:
					encrypted = "";
					break;
				case 12:
					encrypted = "";
					break;
				case 13:
					encrypted = "";
					break;
				case 14:
					encrypted = "";
					break;
				case 15:
					encrypted = "";
					break;
				case 16:
					encrypted = "";
					break;
				case 17:
					encrypted = "";
					break;
				case 18:
					encrypted = "";
					break;
				case 19:
					encrypted = "";
					break;
				case 20:
					encrypted = "";
					break;
				case 21:
					encrypted = "";
					break;
				case 22:
					encrypted = "";
					break;
				case 23:
					encrypted = "";
					break;
				case 24:
					encrypted = "";
					break;
				case 25:
					encrypted = "";
					break;
				case 26:
					encrypted = "";
					break;
				case 27:
					encrypted = "";
					break;
				case 28:
					encrypted = "";
					break;
				case 29:
					encrypted = "";
					break;
				case 30:
					encrypted = "";
					break;
				case 31:
					encrypted = "";
					break;
				case 32:
					encrypted = "";
					break;
				case 33:
					encrypted = "";
					break;
				case 34:
					encrypted = "";
					break;
				case 35:
					encrypted = "";
					break;
				case 36:
					encrypted = "";
					break;
				case 37:
					encrypted = "";
					break;
				case 38:
					encrypted = "";
					break;
				case 39:
					encrypted = "";
					break;
				case 40:
					encrypted = "";
					break;
				}
			// Decoding XORs each character with one of five fixed keys, chosen by the character's
			// position modulo 5, so the same key repeats every fifth character.
			char[] chars = encrypted.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				switch (i % 5) {
				
					case 0:
						c ^= 'y';
						break;
					case 1:
						c ^= 'Z';
						break;
					case 2:
						c ^= 0x1D;
						break;
					case 3:
						c ^= '!';
						break;
					default:
						c ^= ' ';
						break;
				}
				chars[i] = c;
			}
			// Interning lets the decoded values share storage with equal string constants
			// elsewhere in the process.
			decrypted[line] = new String(chars).intern();
			// Stops after index 40, the last slot of the 41-entry array; a later stop would
			// overrun it.
			if(line >= 40) {
				break;
			}
		} while (true);
		strings = decrypted;	
		// Created after the table so the queue exists before any public method can run.
		pendingIds = new ConcurrentLinkedQueue<Integer>();
	}

	/**
	 * Drains the queue with poll rather than iterating, so ids added by another thread during the
	 * loop are cancelled too and the queue ends empty.
	 */
	public static void cancelPendingNotifications(Context context) {
		Integer notificationId;
		while( (notificationId = pendingIds.poll()) != null) {
			cancelNotification(context, notificationId);
		}
	}
	
	
	/**
	 * A null context falls back to the application context kept in AppConfig, so callers without a
	 * context can still cancel.
	 */
	public static void cancelNotification(Context context, int notificationId) {
		
		StringBuilder sb = new StringBuilder(strings[2]);
		sb.append(notificationId);
		Logger.debug();
		if(context == null) {			
			context = AppConfig.appContext;
		}
		NotificationManager nm = (NotificationManager)context.getSystemService(strings[1]);
		nm.cancel(notificationId);			
	}
	
	/**
	 * The id is derived the same way showMessage derives it, preferring the message's override id
	 * over its own id, so the offset must match the one used when posting.
	 */
	public static void cancelMessageNotification(Context context, PushMessage message, int notificationId) {
		StringBuilder sb = new StringBuilder(strings[38]);
		sb.append(message.messageId);
		Logger.debug();
		
		if(context == null) {			
			context = AppConfig.appContext;
		}
		
		NotificationManager nm = (NotificationManager)context.getSystemService(strings[1]);
		nm.cancel(getNotificationId(message, notificationId));		
	}
	
	/**
	 * Cancels both ids a key can map to, offsets 0 and 1; for a numeric key both calls cancel the
	 * same id, because parseNotificationId ignores the offset for numbers.
	 */
	public static void cancelNotificationsForKey(Context context, String messageKey) {
		
		StringBuilder sb = new StringBuilder(strings[0]);
		sb.append(messageKey);
		Logger.debug();
		if(context == null) {			
			context = AppConfig.appContext;
		}
		NotificationManager nm = (NotificationManager)context.getSystemService(strings[1]);
		
		nm.cancel(parseNotificationId(messageKey, 0));
		nm.cancel(parseNotificationId(messageKey, 1));		
	}
	
	/**
	 * Returns null when a custom large-icon layout was requested but could not be built, and
	 * callers treat null as "post nothing".
	 */
	public static Notification buildNotification(Context context, int requestId, Intent intent, PushMessage message, boolean silent, boolean useWindow) {
		int iconResId = -1;
		// Silent notifications use the app's own launcher icon; if the package lookup fails the
		// value stays -1 and the icon type decides below.
		if(silent) {
			Logger.debug();
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
				iconResId = pi.applicationInfo.icon;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.warnException();
			}			
		}
		if(iconResId < 0) {
			iconResId = getIconResId(message.iconType);	
		}
		

		Notification n = new Notification();
		n.when = System.currentTimeMillis();
		n.icon = iconResId;
		n.tickerText = message.content;
		n.flags 	= NotificationHelper.getNotificationFlags(message.notificationStyle);
		
		// alertType 3 and any unknown value both fall back to lights only.
		switch(message.alertType) {
		
		case 0:
			n.defaults = Notification.DEFAULT_ALL;
			break;
		case 1:
			n.defaults 	= Notification.DEFAULT_SOUND;
			break;
		case 2:
			n.defaults	= Notification.DEFAULT_VIBRATE;
			break;
		case 3:
		default:
			n.defaults	= Notification.DEFAULT_LIGHTS;
			break;
		}
		
		// defaultAlert replaces whatever alertType chose, and quiet hours then turn off sound and
		// vibration entirely.
		if(message.defaultAlert) {
			n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			//判断是不是静默时段
			if(PushUtils.isInQuietHours(context)) {
				n.defaults = 0;
			}
		}
		
		PendingIntent pendingIntent;
		// requestId is the notification id, and FLAG_UPDATE_CURRENT refreshes extras on a
		// PendingIntent with the same request code and intent, so re-posting a message updates its
		// intent instead of keeping the old one.
		if(useWindow) {
			pendingIntent = PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// A local icon file switches to a custom layout that shows the bitmap; both its image view
		// and layout ids must resolve to positive values, or the whole notification is dropped.
		if(!StringUtil.isEmpty(message.iconPath)) {
			try {
				Bitmap largeIcon = BitmapFactory.decodeFile(message.iconPath);
				if(largeIcon != null) {
					HashMap<String, Integer> ids = findResourceIds(strings[18],
							new String[]{strings[17]});
					Integer imgId = ids.get(strings[17]);

					ids = findResourceIds(strings[16],
							new String[]{strings[15]});
					Integer layId = ids.get(strings[15]);
					if(imgId != null && layId != null && imgId>0 && layId>0 ) {
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layId);
						remoteViews.setImageViewBitmap(imgId, largeIcon);
						n.contentView = remoteViews;
						n.contentIntent = pendingIntent;
					} else {
						Logger.warn();
						return null;
					}
				} else {
					Logger.warn();
					return null;
				}
			} catch(Exception e) {
				Logger.errorException();
				return null;
			}
		} else {
			// Without an icon file, the standard title, text and content intent are used.
			n.setLatestEventInfo(context, message.title, message.content, pendingIntent);
		}

		return n;		
	}
	
	/**
	 * On the service's main thread the work, which may download over the network, is handed to a
	 * new thread running NotifyTask; any other caller already runs off that thread and delivers
	 * inline.
	 */
	public static void showNotification(Context context, PushMessage message) {
		if(Thread.currentThread().getId() == PushService.mainThreadId) {
			Logger.info();
			new Thread(new NotifyTask(context, message) ).start();
		} else {
			deliverMessage(context, message);
		}
	}
	
	/**
	 * Content download happens at most once per message, guarded by contentDownloaded; a failed
	 * load stops delivery before any notification or broadcast.
	 */
	public static void deliverMessage(Context context, PushMessage message) {
		PushMessage loaded = message;
		if(!StringUtil.isEmpty(message.contentUrl) && !message.contentDownloaded) {
			loaded = PushMessage.loadContent(context, message);
			if(loaded == null) {
				Logger.error();
			} else {
				loaded.contentDownloaded = true;
			}
		}
		if(null == loaded) {
			return;
		}
		
		// A pictureStyle of 0 or more sends the message out as a broadcast once the picture is
		// saved, instead of posting a notification here.
		if(message.pictureStyle >= 0) {
			//有大图
			if(null == downloadPicture(context, message)) {
				return;
			}
			Intent intent = new Intent();
			intent.setAction(strings[21]);
			intent.putExtra(strings[20], message);
			context.sendBroadcast(intent);
		} else {
			// A null result means the icon could not be fetched or saved, and the message is
			// dropped.
			if(null == downloadIcon(context, message)) {
				return;
			}
			showMessage(context, message, false, false);
		}
	}
	
	/**
	 * Returns the same message, updated with the saved file path, or null on any failure; a
	 * message with no icon URL, or one already fetched, is returned untouched.
	 */
	private static PushMessage downloadIcon(Context context, PushMessage message) {
		if(StringUtil.isEmpty(message.iconUrl) || message.iconDownloaded) {
			return message;
		}
		Logger.info();
		byte[] content = HttpUtils.downloadBytes(message.iconUrl, 5, 5000L, 4);
		if(content != null) {
			try {
				String iconFileName = message.iconUrl;
				int begin = iconFileName.lastIndexOf("");
				iconFileName = iconFileName.substring(begin + 1);
				// Rejects names that are empty, "." or "..", or that contain a slash or backslash,
				// before they are joined onto the per-message directory path; the message id is
				// checked as well, since it names that directory.
				if (!isPlainName(iconFileName) || !isPlainName(message.messageId)) {
					Logger.error();
					return null;
				}
				String iconPath = SdkDirectories.getOrCreateDir(context, message.messageId) + iconFileName;
				if (!FileDeleter.saveFile(iconPath, content, context)) {
					Logger.error();
					return null;
				}
				// Setting iconDownloaded keeps a later call from fetching the same icon again.
				message.iconPath = iconPath;
				message.iconDownloaded = true;
				StringBuilder sb = new StringBuilder(strings[14]);
				sb.append(iconPath);
				Logger.verbose();
				
				return message;
			} catch (Exception e) {
				Logger.warnException();
			}
		} else {
			StringBuilder sb = new StringBuilder(strings[19]);
			sb.append(message.iconUrl);
			Logger.warn();
		}
		
		return null;
	}
	
	/**
	 * Unlike downloadIcon there is no downloaded flag, so each call fetches the picture again when
	 * a URL is set.
	 */
	private static PushMessage downloadPicture(Context context, PushMessage message) {
		if(StringUtil.isEmpty(message.pictureUrl)) {
			return message;
		}
		Logger.info();
		byte[] content = HttpUtils.downloadBytes(message.pictureUrl, 5, 5000L, 4);
		if(content != null) {
			try {
				String pictureFileName = message.pictureUrl;
				int begin = pictureFileName.lastIndexOf("");
				pictureFileName = pictureFileName.substring(begin + 1);
				if (!isPlainName(pictureFileName) || !isPlainName(message.messageId)) {
					Logger.error();
					return null;
				}
				String picturePath = SdkDirectories.getOrCreateDir(context, message.messageId) + pictureFileName;
				if (!FileDeleter.saveFile(picturePath, content, context)) {
					Logger.error();
					return null;
				}
				message.picturePath = picturePath;
				StringBuilder sb = new StringBuilder(strings[14]);
				sb.append(picturePath);
				Logger.verbose();
				return message;
			} catch (Exception e) {
				Logger.warnException();
			}
		} else {
			StringBuilder sb = new StringBuilder(strings[13]);
			sb.append(message.picturePath);
			Logger.warn();
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public static void showMessage(Context context, PushMessage message, boolean silent, boolean useWindow) {
		Logger.verbose();

		int notificationId = getNotificationId(message, 0);
		if(message.defaultAlert && message.useBuilder) {
			NotificationManager nm = (NotificationManager)context.getSystemService(strings[1]);
			
			if(message instanceof CustomMessage) {
				CustomMessage customMessage = (CustomMessage)message;
				
				String ticker = customMessage.content;
				String title  = customMessage.title;
				String extra  = customMessage.extras;
				// An explicit target package wins; otherwise intents and broadcasts are aimed at
				// the app itself.
				String packageName = StringUtil.isEmpty(customMessage.targetPackage) ? context.getPackageName() : customMessage.targetPackage;
				
				Map<String,String> extras = new HashMap<String,String>();
				extras.put(strings[33], customMessage.messageId);
				extras.put(strings[28], customMessage.messageId);
				extras.put(strings[25], ticker);
				if(!TextUtils.isEmpty(title)) {
					extras.put(strings[23], title);
				}
				if(!StringUtil.isEmpty(extra)) {
					extras.put(strings[35], extra);
				}
				if(!StringUtil.isEmpty(extra)) {
					extras.put(strings[35], extra);
				}
				
				// With no ticker text nothing is posted; the event is still broadcast, with id 0
				// and no builder id, so putExtras leaves out the notification id.
				if(StringUtil.isEmpty(ticker)) {
					sendNotificationBroadcast(context, extras, 0, "", packageName, customMessage);
					return;
				}
								
				PushNotificationBuilder b = JPushInterface.getNotificationBuilder(message.notificationBuilderId);
				String builderId = b.getBuilderId();
				Notification notif = b.buildNotification(ticker, extras);
				if(null == notif || StringUtil.isEmpty(ticker)) {
					Logger.warn(strings[11], strings[24]);
					return;
				}
				
				PendingIntent pendingIntent;
				boolean richPush = message.isRichPush();
				if(!richPush) {
					Intent notificationIntent = null;
					// Appending a random UUID to the action makes each intent distinct, so
					// PendingIntents with the same request code 0 are not merged and each
					// notification keeps its own extras.
					if(PushUtils.isReceiverRegistered(context, PushReceiver.class.getCanonicalName())) {
						notificationIntent = new Intent(strings[26] + UUID.randomUUID().toString());
						notificationIntent.setClass(context, PushReceiver.class);
						notificationIntent.putExtra(strings[27], message.messageType + "");
					} else {
						Logger.info();
						notificationIntent = new Intent(strings[29]);
						notificationIntent.addCategory(packageName);
					}

					putExtras(notificationIntent, extras, notificationId);
					notificationIntent.putExtra(strings[25], ticker);
					notificationIntent.putExtra(strings[30], packageName);

					if(!StringUtil.isEmpty(builderId)) {
						notificationIntent.putExtra(strings[5], builderId);
					}
					// FLAG_ONE_SHOT lets the PendingIntent fire only once.
					pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
				} else {
					Intent notificationIntent = PushUtils.buildMessageIntent(context, message, false);
					// Rich messages open an activity instead, keyed by the notification id so each
					// keeps its own intent.
					pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				notif.contentIntent = pendingIntent;
				
				
				// Style and default alerts are only forced for the built-in builder; a custom
				// builder keeps its own flags and defaults. For example, messageType 1 with the
				// built-in builder becomes style 1, so getNotificationFlags returns
				// FLAG_AUTO_CANCEL.
				if(!JPushInterface.hasCustomBuilder(message.notificationBuilderId)) {
					if(1 == message.messageType) {
						message.notificationStyle = 1;
					}
					notif.flags = getNotificationFlags(message.notificationStyle);
					if(notif.defaults == 0) {
						notif.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
					}
				}
				
				//判断是不是静默时段
				if(PushUtils.isInQuietHours(context)) {
					notif.defaults = 0;
				}
				
				nm.notify(notificationId, notif);
				// The contains check keeps a re-posted id from taking two queue slots; messageType
				// 1 is never tracked, so it is exempt from the cap and from
				// cancelPendingNotifications.
				if(!pendingIds.contains(notificationId) && message.messageType != 1) {
					pendingIds.offer(notificationId);
				}
				
				// The cap comes from config and defaults to Integer.MAX_VALUE, which means no
				// limit. With a cap of 5, posting a sixth tracked id cancels the oldest one and
				// leaves five in the queue.
				if(pendingIds.size() > ConfigUtil.getInt(context, strings[32], Integer.MAX_VALUE)) {
					try {
						//Clean up the very first notification
						int removingId = pendingIds.poll();
						if(removingId != 0) {
							nm.cancel(removingId);
						}
					} catch(Exception e) {
						Logger.error();
					}
				}
				// Messages of type 1 skip the 1018 action report that other types send.
				if(1 != message.messageType) {
					ServiceInterface.reportAction(message.messageId, 1018, context);
				}
				
				//发送消息通知事件
				sendNotificationBroadcast(context, extras, notificationId, builderId, packageName, customMessage);
			}
			return;
		} 

		Notification n;		
		NotificationManager nm = (NotificationManager)context.getSystemService(strings[1]);

		// Messages with action items get a broadcast intent carrying the whole message, so
		// buildNotification is told to wrap it with getBroadcast rather than getActivity.
		if(message.actionItems != null && message.actionItems.size() > 0) {
			Intent intent = new Intent();
			intent.putExtra(strings[20], message);
			intent.setAction(strings[34]);
			intent.addCategory(strings[31]);
			n = buildNotification(context, notificationId, intent, message, silent, true);
		} else {
			Intent intent = PushUtils.buildMessageIntent(context, message, useWindow);
			n = buildNotification(context, notificationId, intent, message, silent, false);
		}
		
		if(message instanceof CustomMessage) {
			CustomMessage cMessage = (CustomMessage)message;
			cMessage.extraMessage.length();
		}
		
		if(null == n) {
			Logger.warn();
			return;
		}
		
		// When a download URL is present and the call is not silent, the notification goes to
		// NotifyProgress and the download callback instead of being posted here. The report and
		// the immediate post below happen only on the other branch.
		if(!silent && !TextUtils.isEmpty(message.downloadUrl)) {
			NotifyProgress np = new NotifyProgress(context.getMainLooper(), n, nm);
			String filePath = context.getFilesDir().getAbsolutePath() + strings[22];
			HttpUtils.downloadFile(message.downloadUrl, filePath, new DownloadCallback(np, notificationId, message));
		} else {
			ServiceInterface.reportAction(message.messageId, 1018, context);
			nm.notify(notificationId, n);
		}

	}
	

	
	/**
	 * An override id, when present, replaces the message id, so messages sharing an override id
	 * map to the same notification and replace each other.
	 */
	public static int getNotificationId(PushMessage message, int offset) {

		String msgKey = message.messageId;
		if(!StringUtil.isEmpty(message.overrideMessageId)) {
			msgKey = message.overrideMessageId;
		}
		
		return parseNotificationId(msgKey, offset);
	}
		
	/**
	 * Sends the notification event to the target package, limited by category to that package and
	 * to receivers holding a permission whose name starts with the package name.
	 */
	private static void sendNotificationBroadcast(Context context, Map<String,String> extras, int id, String builderId, final String packageName, PushMessage message) {
		//发送Notification事件
		Logger.debug(strings[11], strings[6]);
		Intent broadcastIntent = new Intent(strings[12]);
		putExtras(broadcastIntent, extras, id);
		if(!StringUtil.isEmpty(builderId)) {
			broadcastIntent.putExtra(strings[5], builderId);
		}
		if ( message.isRichPush() ) {
			if(message instanceof CustomMessage) {
				CustomMessage cm = (CustomMessage)message;
				// For rich CustomMessages, a known prefix is stripped from the content path before
				// it is sent.
				if(cm.richContentPath.startsWith(strings[9])) {
					cm.richContentPath = cm.richContentPath.replaceFirst(strings[9], "");
				}
				broadcastIntent.putExtra(strings[10], cm.richContentPath);
				if (cm.resourceUris != null && cm.resourceUris.size()>0) {
					StringBuilder sb = new StringBuilder();
					String path = SdkDirectories.getDataDir(context, message.messageId);
					// Every resource URI becomes an entry of the message's data directory plus the
					// URI, and URIs with a given prefix are first cut down to their file name.
					for (String uri : cm.resourceUris) {
						if(uri.startsWith(strings[8])) {
							uri = FileDeleter.getFileName(uri);
						}
						if (StringUtil.isEmpty(sb.toString())) {	
							sb.append(path).append(uri);
						} else {
							sb.append("").append(path).append(uri);
						}
					}
					broadcastIntent.putExtra(strings[4], sb.toString());
				}
			}
		}
		broadcastIntent.addCategory(packageName);
		context.sendBroadcast(broadcastIntent, packageName + strings[7]);
	}
	
	/**
	 * Copies every map entry as a string extra; the id is added only when non-zero, so receivers
	 * can tell from its absence that nothing was posted.
	 */
	private static void putExtras(Intent intent, Map<String,String> extras, int notificationId) {
		Set<String> keys = extras.keySet();
		for(String key : keys) {
			intent.putExtra(key, extras.get(key));
		}
		if (notificationId != 0) {
			intent.putExtra(strings[3], notificationId);
		}		
	}
	
	/**
	 * Numeric ids are used as is, including negative ones, and the offset is ignored, so "12345"
	 * gives 12345 for any offset. An empty id gives 0.
	 */
	private static int parseNotificationId(String msgId, int offset) {
		int notificationId = 0;
		if (TextUtils.isEmpty(msgId)) {
			Logger.debug();
			return 0;
		}
		
		try {
			notificationId = Integer.valueOf(msgId);					
		} catch (Exception e) {
			Logger.error();
			// Non-numeric ids are hashed with Adler32 and shifted by the offset
			Adler32 checksum = new Adler32();
			// getBytes uses the platform default charset, so the checksum depends on it for
			// non-ASCII ids.
			checksum.update(msgId.getBytes());
			// The 32-bit checksum comes back as an unsigned long; the cast can turn it negative,
			// which the abs below undoes.
			notificationId = (int)checksum.getValue();
			if (notificationId < 0) {
				notificationId = Math.abs(notificationId);
			}
			
			// Offset 1 shifts the id by 13889152, so a checksum of 100 gives 100 for offset 0 and
			// 13889252 for offset 1; an int overflow from the addition is folded back with abs.
			notificationId += (13889152 * offset);
			if (notificationId < 0) {
				notificationId = Math.abs(notificationId);			
			}
		}
		return notificationId;
	}
	
	/**
	 * -1 asks for an app drawable found by reflection, and if it cannot be read the star icon is
	 * used; 0 to 3 pick fixed system drawables, and any other value keeps the share icon.
	 */
	public static int getIconResId(int iconId) {
		int resId = android.R.drawable.ic_menu_share;
		switch (iconId) {
			case -1 : {
				HashMap<String, Integer> ids = findResourceIds(strings[40], new String[]{strings[39]});
				int found = 0;
				try {
					found = ids.get(strings[39]);
				} catch (Exception e) {
					Logger.error();
				}		
				if(found > 0) {
					resId = found;
				} else {
					resId = android.R.drawable.star_big_on;
				}
				break;
			}
			case 0 :
				resId = android.R.drawable.sym_action_email;				
				break;
			case 1 :
				resId = android.R.drawable.ic_menu_share;
				break;
			case 2 :
				resId = android.R.drawable.star_big_on;
				break;
			case 3 :
				resId = android.R.drawable.ic_menu_gallery;
				break;
			default :
				break;
		}
		return resId;
	}
	
	// Reads the named int fields from the first nested class whose name contains resourceClass
	public static HashMap<String, Integer> findResourceIds(String resourceClass, String[] fieldNames) {
		if(StringUtil.isEmpty(resourceClass) || fieldNames == null || fieldNames.length == 0) {
			throw new NullPointerException(strings[37]);
		}
		Integer value = null;
		HashMap<String, Integer> result= new HashMap<String, Integer>();
		try {
			String packageName = AppConfig.appContext.getPackageName();
			
			// Loads a class named from the app's package name, whose nested classes are searched
			// by name.
			Class<?> clss =  Class.forName(packageName + strings[36]);
			Class<?>[] classes = clss.getDeclaredClasses();
			for(Class<?> c : classes) {
				if(c.getName().contains(resourceClass)) {
					for(String name :  fieldNames) {
						Field field  = c.getDeclaredField(name);
						// getInt is given the name string as the target object, which reflection
						// ignores for static fields.
						value = field.getInt(name);
						result.put(name, value);
					}
					// Only the first nested class whose name contains the fragment is read.
					break;
				}
			}
		} catch(Exception e) {
			Logger.errorException();
		}
		return result;
	}
	
	private static boolean isPlainName(String name) {
		return !StringUtil.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}
	
	/**
	 * Style 0 and any unknown style show lights, 1 lets a tap dismiss the notification, and 2
	 * keeps it from being cleared.
	 */
	private static int getNotificationFlags(int style) {
		int result = Notification.FLAG_SHOW_LIGHTS;
		switch(style) {
		case 0:
			result = Notification.FLAG_SHOW_LIGHTS;
			break;
		case 1:
			result = Notification.FLAG_AUTO_CANCEL;
			break;
		case 2:
			result = Notification.FLAG_NO_CLEAR;
			break;
		}
		return result;
	}
}

/*
 * The subclass MessageParser picks for the "app" file type; its type makes isNotification and
 * savesToSdkDir true.
 */
package cn.jpush.android.data;

/** A download task for an application file: once fetched, url is handed to the platform's downloads. */
public class PushNotification extends PushMessage {
	private static final long serialVersionUID = 1L;

	public String fileName;
	public String filePath;
	public String appName;
	public boolean downloadStarted;
}

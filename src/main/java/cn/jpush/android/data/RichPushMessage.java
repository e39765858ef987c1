/*
 * The subclass MessageParser picks for type 0, unless the content is custom.
 */
package cn.jpush.android.data;

/** A message that opens a web page; cachedFilePath is the page once it was fetched. */
public class RichPushMessage extends PushMessage {
	private static final long serialVersionUID = 1L;

	public String cachedFilePath;
}

/*
 * The subclass MessageParser picks for the "resource" file type; it makes isResource true.
 */
package cn.jpush.android.data;

/** A download task for a resource file kept in the SDK's cache folder. */
public class PushResource extends PushMessage {
	private static final long serialVersionUID = 1L;

	public String filePath;
}

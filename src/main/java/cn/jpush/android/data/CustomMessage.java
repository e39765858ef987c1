/*
 * Adds the app-bound fields that MessageParser fills for custom content. The two text fields start
 * empty rather than null.
 */
package cn.jpush.android.data;

import java.util.List;

/** A message whose content is for the app itself; it may also come with a notification. */
public class CustomMessage extends PushMessage {
	private static final long serialVersionUID = 1L;

	public String targetPackage;
	public String extraMessage = "";
	public String richContentPath = "";
	public List<String> resourceUris;
}

/*
 * A single-method callback. code may be ErrorCode.DEFAULT when no answer came.
 */
package cn.jpush.android.api;

import java.util.Set;

/** Handed in by the app with a tag/alias request; told the server's result code. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}

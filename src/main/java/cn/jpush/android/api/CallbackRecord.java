/*
 * Pairs the app's callback with the alias and tags it asked for, so that the answer can reach
 * gotResult together with them.
 */
package cn.jpush.android.api;

import java.util.Set;

/** A tag/alias request waiting for the server's answer. */
public final class CallbackRecord {
	public final TagAliasCallback callback;
	public final String alias;
	public final Set<String> tags;

	public CallbackRecord(TagAliasCallback callback, String alias, Set<String> tags) {
		this.callback = callback;
		this.alias = alias;
		this.tags = tags;
	}
}

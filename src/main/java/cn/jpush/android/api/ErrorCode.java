/*
 * Constants for tag/alias request results; only DEFAULT is declared here.
 */
package cn.jpush.android.api;

public final class ErrorCode {
	/** The result of a tag/alias request when the server gave none (no answer in time, or none in the reply). */
	public static final int DEFAULT = -1;
}

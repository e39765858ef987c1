/*
 * An immutable value; both fields are fixed at construction and read directly within the package.
 */
package cn.jpush.android.api;

/**
 * A page the user saw and for how many seconds.
 */
final class PageRecord {
	final String pageName;
	final long duration;

	PageRecord(String pageName, long duration) {
		this.pageName = pageName;
		this.duration = duration;
	}
}

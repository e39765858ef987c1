/*
 * Delegates to the platform's URLUtil.isNetworkUrl, which gives false for null or empty input.
 */
package cn.jpush.android.data;

import android.webkit.URLUtil;

public final class UrlUtils {
	/** A web address (http or https) the message page can load. */
	public static boolean isValidUrl(String url) {
		return URLUtil.isNetworkUrl(url);
	}
}

/*
 * Checks the url and the file name, then queues a request with the platform DownloadManager that
 * saves into the app's external Downloads folder.
 */
package cn.jpush.android.data;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import cn.jpush.android.util.StringUtil;

public final class DownloadUtil {
	/** Hands the url to the platform's download manager, saved under fileName; false when it cannot be asked. */
	public static boolean startDownload(String url, String fileName, Context context) {
		if (!UrlUtils.isValidUrl(url) || StringUtil.isEmpty(fileName)) {
			return false;
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Success only means the manager service exists and enqueue returned a non-negative id.
		// The download itself then runs outside this call.
		return manager != null && manager.enqueue(request) >= 0;
	}
}

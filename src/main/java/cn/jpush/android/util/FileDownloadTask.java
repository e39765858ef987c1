/*
 * Downloads a URL over HTTP GET into saveDir, naming the file after the URL's last path segment,
 * and reports the outcome through the callback. When a non-empty file of the same size as the
 * response already exists, it is reported without downloading again. Success passes the file's
 * absolute path; a non-200 status or any exception passes false with an empty string. The streams
 * and the connection manager are released in the finally block whichever way run ends.
 */
package cn.jpush.android.util;

import cn.jpush.android.api.DownloadCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 文件下载线程
 */

final class FileDownloadTask implements Runnable {


    final DownloadCallback callback;
    final String url;
    final String saveDir;

    FileDownloadTask(String url, String saveDir, DownloadCallback callback) {
        super();
        this.url = url;
        this.saveDir = saveDir;
        this.callback = callback;
    }

    @Override
    public final void run() {
        InputStream in = null;
        FileOutputStream fos = null;
        BufferedInputStream bin = null;
        // Each run builds its own client, and the finally block shuts down its connection manager.
        final DefaultHttpClient client = HttpUtils.createHttpClient();
        HttpGet getReq = new HttpGet(url);
        try {
            HttpResponse response = client.execute(getReq);
            StatusLine status = response.getStatusLine();
            // Any status other than 200 reports failure before anything is written to disk.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                this.callback.onResult(false, "");
                return;
            }
            // An unknown length comes back as -1, so the size match below cannot succeed and the
            // file is downloaded again.
            final long fileLength = response.getEntity().getContentLength();
            File file;
            // A URL ending in "/files/app.apk" yields "app.apk"; with no slash, lastIndexOf gives
            // -1 and the whole URL becomes the name.
            final String fileName = url.substring(url.lastIndexOf("/") + 1);
            file = new File(saveDir, fileName);
            if (file.exists()) {
                // An existing file is reused only when its length is non-zero and equal to the
                // response length; any other existing file is replaced by a fresh empty one.
                if (file.length() == fileLength && fileLength != 0) {
                    this.callback.onResult(true, file.getAbsolutePath());
                    return;
                } else {
                    file.delete();
                    file.createNewFile();
                }
            } else {
                // The directory must exist first, or createNewFile throws IOException and the
                // catch reports failure.
                File appDir = new File(saveDir);
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                file.createNewFile();
            }

            in = response.getEntity().getContent();
            bin = new BufferedInputStream(in);
            fos = new FileOutputStream(file);
            // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
            byte[] data = new byte[1024];
            int len = 0;

            while ((len = bin.read(data)) != -1) {
                fos.write(data, 0, len);
            }
            // Bytes are flushed to the file before success is reported with its path.
            fos.flush();
            this.callback.onResult(true, file.getAbsolutePath());
        } catch (Exception e) {
            Logger.printStackTrace();
            this.callback.onResult(false, "");
        } finally {
            // Close errors are swallowed so the remaining streams and the client still get
            // released.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException exception) {
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException exception) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exception) {
                }
            }
            client.getConnectionManager().shutdown();
        }
    }
}

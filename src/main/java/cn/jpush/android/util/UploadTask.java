/*
 * Packages a context and a JSON array so ReportUploader.flushCache can run as a Runnable. The task
 * holds the references and does no work of its own.
 */
package cn.jpush.android.util;

import android.content.Context;

import org.json.JSONArray;

/**
 * Runs ReportUploader.flushCache on the uploader's executor: caches the data and sends the cache.
 */
final class UploadTask implements Runnable {
    private final Context context;
    private final JSONArray data;

    UploadTask(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public final void run() {
        ReportUploader.flushCache(context, data);
    }
}

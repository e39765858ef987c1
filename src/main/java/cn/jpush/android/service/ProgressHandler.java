/*
 * Polls a download's progress: each message reports the owner's downloaded and total bytes to the
 * listener and sends a new message 2000 ms later, until the owner is cancelled.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.util.Logger;

final class ProgressHandler extends Handler {
  final DownloadTask owner;
  private TaskListener callback = null;

  public ProgressHandler(DownloadTask owner, Looper looper, TaskListener callback) {
    super(looper);
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);

    // Once cancelled no new message is sent, so the polling stops.
    if (owner.cancelled) {
      Logger.logCancelled();
    } else {
      if (callback != null) {
        callback.onProgress(owner.downloadedBytes, owner.totalBytes);
      }
      // Re-posted through the owner's progressHandler field, not necessarily this instance.
      owner.progressHandler.sendEmptyMessageDelayed(0, 2000L);
    }
  }
}

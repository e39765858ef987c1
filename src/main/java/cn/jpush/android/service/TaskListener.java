package cn.jpush.android.service;

/** What a {@link DownloadTask} tells about its download, from its own thread and from {@link ProgressHandler}. */
interface TaskListener {
  void onProgress(long downloaded, long total);

  void onDownloadFinished(String filePath, boolean alreadyDownloaded);

  void onDownloadStopped(int code);
}

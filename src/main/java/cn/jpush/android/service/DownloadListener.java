/*
 * Turns download callbacks for the task held by a DownloadService into progress updates, status
 * reports and service bookkeeping. onProgress passes byte counts to the service unless progress
 * display is hidden. onDownloadFinished marks the task finished, removes it from the running set,
 * picks a status code by task kind and reports it. onDownloadStopped cancels the notification
 * under requestId and, for terminal codes, reports failure. Every callback reads and changes
 * service.task, so the listener depends on the service's current task being the one being
 * downloaded.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.DownloadUtil;
import cn.jpush.android.data.PushNotification;
import cn.jpush.android.data.PushResource;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;

final class DownloadListener implements TaskListener {
  final DownloadService service;
  final boolean hideProgress;
  /**
   * Serves both as the notification id cancelled in onDownloadStopped and as the message what
   * posted to service.handler in onDownloadFinished.
   */
  final int requestId;

  DownloadListener(DownloadService service, boolean hideProgress, int requestId) {
    super();
    this.service = service;
    this.hideProgress = hideProgress;
    this.requestId = requestId;
  }

  @Override
  public final void onProgress(long downloaded, long total) {
    StringBuilder sb = new StringBuilder(strings[2]);
    // Percentage is float division times 100, truncated to int: 512 of 2048 bytes gives 25. With
    // total 0, a positive count divides to Infinity and casts to Integer.MAX_VALUE, and 0 of 0 is
    // NaN and casts to 0.
    sb.append((int) (((float) downloaded / total) * 100)).append(strings[0]).append(downloaded)
        .append(strings[1]).append(total);
    sb.toString();
    Logger.logDebug();
    // Only the service update is suppressed; the progress line is still built and the log call
    // still runs.
    if (!hideProgress) {
      service.updateProgress(service.task, requestId, downloaded, total);
    }
  }

  @Override
  public final void onDownloadFinished(String filePath, boolean alreadyDownloaded) {
    int type;
    PushNotification pushNotification;
    PushResource pushResource;
    // The task is flagged finished and leaves the running set before any status is reported.
    service.task.finished = true;
    DownloadService.runningTasks.remove(service.task);
    if (service.task.isNotification()) {
      pushNotification = (PushNotification) service.task;
      pushNotification.filePath = filePath;
      pushNotification.downloadStarted = false;
      // Notification tasks start a further download of the task's URL into its file name; the code
      // is 1003 with downloadStarted set when that call returns true, otherwise 1001.
      if (DownloadUtil.startDownload(pushNotification.getUrl(), pushNotification.fileName,
          service)) {
        type = 1003;
        pushNotification.downloadStarted = true;
      } else {
        type = 1001;
      }
    } else if (service.task.isResource()) {
      pushResource = (PushResource) service.task;
      pushResource.filePath = filePath;
      type = 1004;
    } else if (service.task.isDirect()) {
      service.task.localPath = filePath;
      type = 1001;
    } else {
      type = 1001;
    }
    // Overrides whatever code the branches above chose, so a resource task that would report 1004
    // reports 1013 instead.
    if (alreadyDownloaded) {
      type = 1013;
    }
    ServiceInterface.notifyStatus(service.task.context, type, service);
    // Direct tasks post no follow-up; every other kind posts requestId to service.handler after
    // 500 ms.
    if (!service.task.isDirect()) {
      service.handler.sendEmptyMessageDelayed(requestId, 500L);
    }
    // Set only after the status is reported and the message posted, and before the service's
    // finish handling.
    service.task.completed = true;
    DownloadService.onTaskFinished(service, service.task);
  }

  @Override
  public final void onDownloadStopped(int code) {
    service.notificationManager.cancel(requestId);
    // Only terminal codes set failed and send 1011 and 1022; any other code still cancels the
    // notification and reaches onTaskFailed.
    if (DownloadTask.isTerminalState(code)) {
      service.task.failed = true;
      ServiceInterface.notifyStatus(service.task.context, 1011, service);
      String appName = "";
      try {
        // The cast is the type test here: a task that is not a PushNotification throws
        // ClassCastException and is caught below.
        PushNotification notification = (PushNotification) service.task;
        appName = notification.appName;
      } catch (Exception e) {
        // not a notification task: the name stays empty
      }
      ServiceInterface.notifyStatus(service.task.context, 1022, PushUtils.buildDeviceJson(service, appName), service);
    }
    // Set whether or not the stop code was terminal.
    service.task.completed = true;
    DownloadService.onTaskFailed(service, requestId, service.task, code);
  }

  /**
   * Three entries filled once in the static block; indexes 0 to 2 are pieces of the progress log
   * line.
   */
  private static final String[] strings;

  // decodes the obfuscated string table
  static {
    strings = new String[3];
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          // Each character is XORed with a key chosen by its position mod 5, so positions 0, 5, 10
          // share one key and positions 1, 6, 11 share another; the result is interned.
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 31);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 115);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 107);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 99);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 110);
              break;
          }
        }
        strings[1] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 31);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 115);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 107);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 99);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 110);
              break;
          }
        }
        strings[0] = new String(chars).intern();
      }
    }
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 31);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 115);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 107);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 99);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 110);
              break;
          }
        }
        strings[2] = new String(chars).intern();
      }
    }
  }
}

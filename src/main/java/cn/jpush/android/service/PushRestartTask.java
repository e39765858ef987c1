/*
 * Runs a reconnect of the PushService with meta data and then its pending commands, with
 * threadStarted true while both steps run.
 */
package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

final class PushRestartTask implements Runnable {
  final PushService service;

  PushRestartTask(PushService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    service.threadStarted = true;
    PushService.reconnectWithMetaData(service, false, true, true);
    Logger.logDebug();
    service.processPendingCommands();
    service.threadStarted = false;
  }
}

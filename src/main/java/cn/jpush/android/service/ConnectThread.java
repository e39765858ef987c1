package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

/**
 * The push connection: connects and registers, then receives the server's frames into the
 * service's receive buffer and hands each to {@link PushService#handleIncoming}, until the link drops.
 */
class ConnectThread extends Thread {
    private final PushService service;
    volatile boolean active;

    ConnectThread(PushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        active = true;
        try {
            service.connectAndRegister();
            int handle = service.connectionHandle;
            if (handle == 0) {
                return;
            }
            if (PushService.sessionId == 0L) {
                PushService.scheduleDefaultReconnect(service, 6000);
                return;
            }
            PushService.clearFailedAttempts(service, 0);
            service.broadcastStatus(1, PushService.strings[23]);
            service.processPendingCommands();
            int length;
            while ((length = PushProtocol.RecvPush(handle, service.recvBuffer, PushService.heartbeatInterval)) >= 0) {
                if (length > 0) {
                    service.handleIncoming(length);
                }
            }
            Logger.debug();
            if (service.connectionHandle == handle) {
                service.connectionHandle = PushProtocol.Close(handle);
            }
            PushService.clearServerListTime(service, 0L);
            service.onConnectionFailed(length);
        } finally {
            active = false;
        }
    }
}

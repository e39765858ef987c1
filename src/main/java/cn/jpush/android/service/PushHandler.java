package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.CallbackRecord;
import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.util.Logger;

/**
 * The messages the push service sends itself: 1001 delayed stop, 1002 persistent-mode mark,
 * 1003 stop, 1004 heartbeat, 1005 reconnect, 1006 tag/alias callback timeout, 1007 no heartbeat
 * answer, 1008 no ack for a tag/alias request.
 */
final class PushHandler extends Handler {
    private final PushService service;

    PushHandler(PushService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug();
        switch (msg.what) {
            case 1001:
            case 1003:
                service.stopSelf();
                break;
            case 1002:
                PushService.noOp(service);
                break;
            case 1004:
                PushService.sendHeartbeat(service, true);
                break;
            case 1005:
                service.startConnectThread();
                break;
            case 1006:
                int sequence = (Integer) msg.obj;
                CallbackRecord record = ServiceInterface.getCallback(sequence);
                if (record != null && record.callback != null) {
                    ServiceInterface.removeCallback(sequence);
                    record.callback.gotResult(ErrorCode.DEFAULT, record.alias, record.tags);
                }
                break;
            case 1007:
                PushService.restartConnection(service);
                break;
            case 1008:
                if (PushService.checkPendingAck(service, (Integer) msg.obj)) {
                    PushService.restartConnection(service);
                }
                break;
            default:
                break;
        }
    }
}

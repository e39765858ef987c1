package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import cn.jpush.android.data.PendingCommandStore;
import cn.jpush.android.util.StatCounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Heartbeat and reconnect, commands kept across a restart, the connect intent
 * and the stop that server status 0 causes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceLifecycleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ServiceFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    /** AlarmReceiver stops at PushUtils.acquireWakeLock: getSystemService("") is null. */
    @Test
    public void heartbeatIsSentAnsweredAndReleasesTheWakeLock() throws Exception {
        assertThrows(NullPointerException.class, () -> new AlarmReceiver().onReceive(app, new Intent()));
        assertNull(shadowOf(app).getNextStartedService());

        // the lock as acquireWakeLock would hold it; the heartbeat's onHeartbeatDone releases it
        PowerManager.WakeLock lock = app.getSystemService(PowerManager.class).newWakeLock(1, "alarm");
        lock.acquire();
        WakeLockManager.getInstance().setWakeLock(lock);
        int heartbeats = StatCounter.heartbeats;
        fixture.service.handler.sendEmptyMessage(1004);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fixture.await("heartbeat").endsWith("session 1000"));
        assertEquals(heartbeats + 1, StatCounter.heartbeats);
        assertFalse(lock.isHeld());
        assertTrue(fixture.service.handler.hasMessages(1007));
        byte[] answer = new byte[64];
        int length = PushProtocol.RecvPush(fixture.service.connectionHandle, answer, 10);
        fixture.receive(java.util.Arrays.copyOf(answer, length));
        assertFalse(fixture.service.handler.hasMessages(1007));

        // the next alarm takes that same lock again, and starts the service's alarm branch
        new AlarmReceiver().onReceive(app, new Intent());
        assertTrue(lock.isHeld());
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        lock.release();
        WakeLockManager.getInstance().setWakeLock(null);
    }

    /** onConnectionFailed stops at PushUtils.isNetworkConnected: getSystemService("") is null. */
    @Test
    public void droppedLinkReportsStatusAndTheReconnectMessageConnectsAgain() throws Exception {
        int failures = StatCounter.connectFailures;
        assertThrows(NullPointerException.class, () -> fixture.service.onConnectionFailed(-1));
        assertEquals(failures + 1, StatCounter.connectFailures);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasCategory(app.getPackageName())));
        assertFalse(fixture.service.handler.hasMessages(1005));

        fixture.service.connectThread = new ConnectThread(fixture.service);
        fixture.service.handler.sendEmptyMessage(1005);
        shadowOf(Looper.getMainLooper()).idle();
        fixture.await("connection from");
    }

    /** onCreate stops reading the store at getColumnIndex(""), which is -1. */
    @Test
    public void commandsQueuedWhileTheLinkIsDownAreStoredOnDestroy() throws Exception {
        PushProtocol.Stop(fixture.service.connectionHandle);
        fixture.receive(StandInPushServer.message(3, 0, 601, "cn.jpush.android", "sender", "{}", 0));
        assertTrue(fixture.service.pendingCommands.contains("0601"));
        fixture.controller.destroy();

        try (Cursor cursor = PendingCommandStore.query(app)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("0601", cursor.getString(1));
        }
        PushService next = Robolectric.buildService(PushService.class).create().get();
        next.connectThread.join(10000);
        assertTrue(next.pendingCommands.isEmpty());
        try (Cursor cursor = PendingCommandStore.query(app)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void connectIntentStartsTheConnectThreadAndServerStatusZeroStops() throws Exception {
        fixture.service.connectThread = new ConnectThread(fixture.service);
        ServiceInterface.requestStart(app);
        Intent connect = shadowOf(app).getNextStartedService();
        fixture.controller.withIntent(connect).startCommand(0, 1);
        fixture.await("connection from");
        fixture.joinConnectThreads();

        fixture.receive(StandInPushServer.message(3, 3, 602, "cn.jpush.android", "sender", "{\"\":0}", 0));
        assertFalse(PushService.pushEnabled);
        assertTrue(shadowOf(fixture.service).isStoppedBySelf());
        // stopped: a start on the live link now schedules the delayed stop
        fixture.service.connectThread = fixture.link;
        fixture.controller.withIntent(connect).startCommand(0, 2);
        assertTrue(fixture.service.handler.hasMessages(1001));
    }
}

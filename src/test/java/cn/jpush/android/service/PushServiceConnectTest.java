package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * PushService created as Android creates it; its connect thread reaches the
 * stand-in push server on loopback (port set with PushService.setServerPort). doConnect then stops
 * at PushUtils.hasPermission(ctx, "") before RegPush, so no register request arrives; onCreate
 * itself ends in scheduleAlarm, where getSystemService("") answers null.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceConnectTest {
    private StandInPushServer standIn;

    @After
    public void tearDown() throws Exception {
        PushService.setServerPort(3000);
        standIn.close();
    }

    @Test
    public void theConnectThreadReachesTheStandInAndStopsBeforeRegistering() throws Exception {
        standIn = new StandInPushServer(0);
        PushService.setServerPort(standIn.getPort());
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class);

        assertThrows(NullPointerException.class, controller::create);
        PushService service = controller.get();
        service.connectThread.join(10000);

        assertTrue(standIn.seen.poll(10, TimeUnit.SECONDS).startsWith("connection from"));
        assertTrue(service.connectionHandle != 0);
        assertEquals(false, service.connectThread.active);
        assertNull(standIn.seen.poll(1, TimeUnit.SECONDS));
    }
}

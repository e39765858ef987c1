package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.CallbackRecord;
import cn.jpush.android.util.JLogger;
import cn.jpush.android.util.JRecorder;

import java.time.Duration;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Server commands in message frames (type 3), each reaching its handler. The
 * JSON keys the handlers read are hidden text (""), so a command's fields all take one value.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceCommandsTest {
    private ServiceFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ServiceFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    private void command(int command, String content) throws Exception {
        fixture.receive(StandInPushServer.message(3, command, 500 + command, "cn.jpush.android", "sender", content, 0));
    }

    @Test
    public void configSwitchAndSettingsCommands() throws Exception {
        command(3, "{\"\":7}");
        assertEquals(420, PushService.heartbeatInterval);
        assertTrue(PushService.pushEnabled);

        command(5, "{\"\":0}");
        assertTrue(PushService.vibrateMode && PushService.silentMode && PushService.locationScanEnabled);
        Intent restart = shadowOf(fixture.service).getNextStartedService();
        assertEquals(PushService.class.getName(), restart.getComponent().getClassName());

        // settings: stored, and the empty value the service checks makes it reply type 3
        command(6, "{\"\":\"\"}");
        assertEquals("reply type 3: ", fixture.await("reply"));
    }

    @Test
    public void tagAliasCommandIsSentAckedAndItsResultReachesTheCallback() throws Exception {
        command(15, "{\"\":\"alias\"}");
        String first = fixture.await("tag/alias");
        command(15, "{\"\":\"tags\"}");
        String sent = fixture.await("tag/alias");
        int sequence = Integer.parseInt(sent.substring(sent.lastIndexOf(' ') + 1));
        assertTrue(fixture.service.handler.hasMessages(1008, sequence));
        // the stand-in's ack (frame 19, control 10) cancels the ack timeout of its own command alone
        fixture.receive(StandInPushServer.control(10, sequence));
        assertFalse(fixture.service.handler.hasMessages(1008, sequence));
        assertEquals(1, fixture.service.unackedMessages.size());
        assertTrue(fixture.service.handler.hasMessages(1008, Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1))));

        int[] result = new int[1];
        CallbackRecord record = new CallbackRecord((code, alias, tags) -> result[0] = code, "alias", Set.of("tag"));
        ServiceInterface.callbacks.put(9, record);
        command(20, "{\"\":9}");
        assertEquals(9, result[0]);
        assertNull(ServiceInterface.getCallback(9));
    }

    @Test
    public void channelPackageReportRemoteLogAndRecordCommands() throws Exception {
        command(14, "");
        assertEquals("channel on: cn.jpush.android " + ServiceFixture.APP_KEY, fixture.await("channel on"));

        // the permissions the manifest requests, in one batch; its format is hidden text ("")
        command(9, "");
        assertEquals("reply type 8: ", fixture.await("reply"));

        command(21, "{\"\":\"3e2d\"}");
        assertTrue((Boolean) ReflectionHelpers.getField(JLogger.getInstance(), "enabled"));

        command(22, "{\"seconds\":1}");
        assertTrue((Boolean) ReflectionHelpers.getStaticField(JRecorder.class, "running"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse((Boolean) ReflectionHelpers.getStaticField(JRecorder.class, "running"));
    }
}

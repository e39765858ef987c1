package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Message frames and the other frames the server pushes, put in the
 * receive buffer as RecvPush would and handed to handleIncoming. Actions and extra keys are
 * hidden text (""): a broadcast is found by its category, and of its extras the last put stays.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceFramesTest {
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

    /** A frame of the given size with status 0 and NUL-terminated texts at the given offsets. */
    private static byte[] frame(int type, int size, int topicAt, String topic, int channelAt, String channel) {
        byte[] frame = new byte[size];
        frame[0] = (byte) (size >> 8);
        frame[1] = (byte) size;
        frame[3] = (byte) type;
        System.arraycopy(topic.getBytes(StandardCharsets.UTF_8), 0, frame, topicAt, topic.length());
        if (channel != null) {
            System.arraycopy(channel.getBytes(StandardCharsets.UTF_8), 0, frame, channelAt, channel.length());
        }
        return frame;
    }

    private List<Intent> broadcastsFor(String category) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasCategory(category)).collect(Collectors.toList());
    }

    /**
     * NotificationHelper.showMessage builds the notification, reports it shown (1018) and stops at
     * nm.notify: getSystemService("") is null. The report says how often a message got there.
     */
    @Test
    public void notificationMessageIsAckedParsedAndShownOnce() throws Exception {
        String text = "{\"title\":\"Hello\",\"content\":\"World\"}";
        fixture.receive(StandInPushServer.message(3, 0, 701, "cn.jpush.android", "sender", text, 0));
        fixture.receive(StandInPushServer.message(9, 0, 702, "cn.jpush.android", "sender", text, 0));
        fixture.receive(StandInPushServer.message(9, 0, 703, "cn.jpush.android", "sender", text, 1));
        fixture.receive(StandInPushServer.message(3, 0, 701, "cn.jpush.android", "sender", text, 0));

        List<String> lines = fixture.lines(2);
        List<String> acks = lines.stream().filter(l -> l.startsWith("ack")).collect(Collectors.toList());
        assertEquals(List.of(701, 702, 703, 701).stream().map(id -> "ack: code 0, command 0, message " + id)
                .collect(Collectors.toList()), acks);
        List<String> shown = lines.stream().filter(l -> l.startsWith("report") && l.contains("\"result\":1018"))
                .map(l -> l.replaceAll(".*\"msg_id\":\"(\\d+)\".*", "$1")).sorted().collect(Collectors.toList());
        assertEquals(List.of("701", "702", "703"), shown);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void customMessageIsBroadcastToTheApp() throws Exception {
        String content = "{\"custom\":true,\"content\":\"for the app\",\"extras\":{\"k\":\"v\"}}";
        fixture.receive(StandInPushServer.message(3, 0, 710, "cn.jpush.android", "sender", content, 0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent custom = sent.get(sent.size() - 1);
        assertTrue(custom.hasCategory("cn.jpush.android"));
        // sender, package, content, id and extras all go under the hidden key "": the extras stay
        assertEquals("{\"k\":\"v\"}", custom.getStringExtra(""));
    }

    @Test
    public void channelNoticeAndShortFramesAreBroadcastToTheirTopic() throws Exception {
        fixture.receive(frame(6, 150, 20, "t6", 120, "c6"));
        fixture.receive(frame(14, 150, 20, "t14", 120, "c14"));
        fixture.receive(frame(7, 142, 12, "t7", 112, "c7"));
        fixture.receive(frame(11, 142, 12, "t11", 112, "c11"));
        fixture.receive(frame(16, 118, 18, "t16", 0, null));
        fixture.receive(frame(17, 118, 18, "t17", 0, null));

        for (String topic : new String[] {"t6", "t14", "t16", "t17"}) {
            assertEquals(topic, 1, broadcastsFor(topic).size());
        }
        // a notice carries its channel (the last extra put)
        assertEquals("c7", broadcastsFor("t7").get(0).getStringExtra(""));
        assertEquals("c11", broadcastsFor("t11").get(0).getStringExtra(""));
        // a notice with a status other than 0 is not broadcast
        byte[] failed = frame(7, 142, 12, "t7x", 112, "c7");
        failed[7] = 1;
        fixture.receive(failed);
        assertTrue(broadcastsFor("t7x").isEmpty());
    }
}

package cn.jpush.android.service;

import cn.jpush.android.util.ByteUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * REPLACEMENT, not the original: a plain-Java stand-in for the native push library whose static
 * calls PushService makes. It speaks TCP to the push server that PushService points it at (on
 * this machine, the stand-in {@link StandInPushServer}).
 *
 * Requests: bytes 0-1 total length, byte 3 request type, 4-11 session id, then the fields:
 * numbers big-endian, text as a 2-byte length and UTF-8. Replies are read whole into the caller's
 * buffer (bytes 0-1 total length), as PushService reads them.
 */
public final class PushProtocol {
    public static final int REGISTER = 1;
    public static final int HEARTBEAT = 2;
    public static final int MSG_RESPONSE = 3;
    public static final int REPLY = 4;
    public static final int TAG_ALIAS = 5;
    public static final int CHANNEL_ON = 6;
    public static final int CHANNEL_OFF = 7;
    public static final int PUSH_TIME = 8;
    /** What RecvPush answers when the link was stopped on purpose (PushService.onConnectionFailed). */
    static final int STOPPED = -991;

    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Link> links = new ConcurrentHashMap<>();

    private static final class Link {
        final Socket socket = new Socket();
        volatile boolean stopped;
    }

    private PushProtocol() {
    }

    public static int InitConn() {
        int handle = nextHandle.getAndIncrement();
        links.put(handle, new Link());
        return handle;
    }

    /** Connects the handle to the push server; 0 when connected. */
    public static int InitPush(int handle, String host, int port) {
        Link link = links.get(handle);
        if (link == null) {
            return -1;
        }
        try {
            link.socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 10000);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int RegPush(int handle, String registerInfo, String appVersion, String sdkInfo, String deviceInfo) {
        return send(handle, REGISTER, 0L, text(registerInfo), text(appVersion), text(sdkInfo), text(deviceInfo));
    }

    /** Reads one frame into buffer: its length, 0 on timeout, below 0 when the link is closed. */
    public static int RecvPush(int handle, byte[] buffer, int seconds) {
        Link link = links.get(handle);
        if (link == null) {
            return -1;
        }
        try {
            link.socket.setSoTimeout(seconds * 1000);
            DataInputStream in = new DataInputStream(link.socket.getInputStream());
            int length = in.readUnsignedShort();
            byte[] frame = new byte[length];
            ByteBuffer.wrap(frame).putShort((short) length);
            in.readFully(frame, 2, length - 2);
            System.arraycopy(frame, 0, buffer, 0, Math.min(length, buffer.length));
            return length;
        } catch (SocketTimeoutException e) {
            return link.stopped ? STOPPED : 0;
        } catch (IOException e) {
            return link.stopped ? STOPPED : -1;
        }
    }

    public static int HbJPush(int handle, long session) {
        return send(handle, HEARTBEAT, session);
    }

    public static int MsgResponse(int handle, int code, long session, byte command, int messageId) {
        return send(handle, MSG_RESPONSE, session, ByteUtil.intToBytes(code, 2), new byte[] {command}, ByteUtil.intToBytes(messageId, 4));
    }

    public static int RepPush(int handle, long session, byte type, String content) {
        return send(handle, REPLY, session, new byte[] {type}, text(content));
    }

    public static int TagAlias(int handle, long session, String appKey, String tagAlias, int sequence) {
        return send(handle, TAG_ALIAS, session, text(appKey), text(tagAlias), ByteUtil.intToBytes(sequence, 4));
    }

    public static int EnChannel(int handle, long session, String topic, String channel) {
        return send(handle, CHANNEL_ON, session, text(topic), text(channel));
    }

    public static int UnChnelId(int handle, long session, String topic, String channel) {
        return send(handle, CHANNEL_OFF, session, text(topic), text(channel));
    }

    public static int PushTime(int handle, long session, String appKey, String settings) {
        return send(handle, PUSH_TIME, session, text(appKey), text(settings));
    }

    /** Ends the link on purpose: the receiving side sees {@link #STOPPED}. */
    public static int Stop(int handle) {
        Link link = links.get(handle);
        if (link == null) {
            return -1;
        }
        link.stopped = true;
        close(link);
        return 0;
    }

    /** Closes and forgets the handle; answers the handle's new value, 0. */
    public static int Close(int handle) {
        Link link = links.remove(handle);
        if (link != null) {
            link.stopped = true;
            close(link);
        }
        return 0;
    }

    private static void close(Link link) {
        try {
            link.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static byte[] text(String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + bytes.length).putShort((short) bytes.length).put(bytes).array();
    }

    private static int send(int handle, int type, long session, byte[]... fields) {
        Link link = links.get(handle);
        if (link == null || !link.socket.isConnected() || link.stopped) {
            return -1;
        }
        int length = 12;
        for (byte[] field : fields) {
            length += field.length;
        }
        ByteBuffer frame = ByteBuffer.allocate(length).putShort((short) length).put((byte) 0).put((byte) type).putLong(session);
        for (byte[] field : fields) {
            frame.put(field);
        }
        try {
            synchronized (link) {
                OutputStream out = link.socket.getOutputStream();
                out.write(frame.array());
                out.flush();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}

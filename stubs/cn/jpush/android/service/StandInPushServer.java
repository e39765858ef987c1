/*
 * Runs a loopback TCP server plus a UDP socket bound to the same port number, each read on its own
 * daemon thread, and records every line it prints in `seen` so a test can wait for it. Each TCP
 * connection gets its own daemon thread that reads frames prefixed by a 2-byte length, takes the
 * request type from byte 3 and an 8-byte session after it, and writes back whatever `answer`
 * builds. Registration always succeeds with code 0 and session ids counting up from 1000,
 * heartbeats get control answer 2, and tag/alias requests get control 10 echoing their sequence.
 * `push` and the replies lock each client's stream, so their frames never interleave.
 */
package cn.jpush.android.service;

import cn.jpush.android.util.ByteUtil;

import cn.jpush.android.CommandType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

/**
 * STAND-IN for the push back end, not the real server: a small TCP push server on this machine's
 * loopback that {@link PushProtocol} talks to. It keeps a session per connection, answers
 * registration and heartbeats, prints every request the client sends (register, heartbeat, acks,
 * replies, tag/alias, channels, push time) and the UDP reports it gets on the same port number,
 * and pushes the frames its user or a test gives it.
 *
 * Run: {@code mvn -q test-compile exec:java@standin -Dstandin.port=PORT}; then type on its input
 * {@code msg COMMAND ID PACKAGE SENDER CONTENT} (a type 3 message frame) or {@code hex FRAME}.
 */
public final class StandInPushServer implements Closeable {
    private final ServerSocket server;
    private final DatagramSocket reports;
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextSession = new AtomicInteger(1000);
    /** Every line the stand-in printed, in order. */
    public final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    public StandInPushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        reports = new DatagramSocket(server.getLocalPort(), InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "stand-in-accept");
        accept.setDaemon(true);
        accept.start();
        Thread report = new Thread(this::reportLoop, "stand-in-reports");
        report.setDaemon(true);
        report.start();
    }

    /** The reports (UdpSendTask) on the same port number: 2-byte length, then the request. */
    private void reportLoop() {
        byte[] buffer = new byte[4096];
        while (!reports.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                reports.receive(packet);
                print("report: " + new String(buffer, 2, packet.getLength() - 2, StandardCharsets.UTF_8));
            } catch (IOException e) {
                return;
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void print(String line) {
        System.out.println("[stand-in] " + line);
        seen.add(line);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), "stand-in-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        print("connection from " + socket.getRemoteSocketAddress());
        OutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            clients.add(out);
            while (true) {
                int length = in.readUnsignedShort();
                byte[] frame = new byte[length];
                in.readFully(frame, 2, length - 2);
                ByteBuffer request = ByteBuffer.wrap(frame, 3, length - 3);
                int type = request.get();
                long session = request.getLong();
                byte[] reply = answer(type, session, request);
                if (reply != null) {
                    synchronized (out) {
                        out.write(reply);
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            print("connection closed");
        } finally {
            clients.remove(out);
        }
    }

    /** Prints one request and answers it when the protocol wants an answer. */
    private byte[] answer(int type, long session, ByteBuffer request) {
        switch (type) {
            case PushProtocol.REGISTER:
                int id = nextSession.getAndIncrement();
                print("register: " + text(request) + " | version " + text(request) + " | sdk " + text(request)
                        + " | device " + text(request) + " -> session " + id);
                return registerReply(0, id, "stand-in session " + id, "");
            case PushProtocol.HEARTBEAT:
                print("heartbeat, session " + session);
                return control(2, 0);
            case PushProtocol.MSG_RESPONSE:
                int code = request.getShort();
                print("ack: code " + code + ", command " + request.get() + ", message " + request.getInt());
                return null;
            case PushProtocol.REPLY:
                print("reply type " + request.get() + ": " + text(request));
                return null;
            case PushProtocol.TAG_ALIAS:
                String key = text(request);
                String tagAlias = text(request);
                int sequence = request.getInt();
                print("tag/alias " + tagAlias + ", app key " + key + ", sequence " + sequence);
                return control(10, sequence);
            case PushProtocol.CHANNEL_ON:
                print("channel on: " + text(request) + " " + text(request));
                return null;
            case PushProtocol.CHANNEL_OFF:
                print("channel off: " + text(request) + " " + text(request));
                return null;
            case PushProtocol.PUSH_TIME:
                print("push time: app key " + text(request) + ", " + text(request));
                return null;
            default:
                print("unknown request type " + type);
                return null;
        }
    }

    private static String text(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Sends a frame to every connected client. */
    public void push(byte[] frame) throws IOException {
        print("push frame type " + (frame[3] & 0xFF) + ", " + frame.length + " bytes, to " + clients.size() + " client(s)");
        for (OutputStream out : clients) {
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        }
    }

    @Override
    public void close() throws IOException {
        reports.close();
        server.close();
    }

    private static byte[] frame(int type, byte[] body) {
        int length = 4 + body.length;
        return ByteBuffer.allocate(length).putShort((short) length).put((byte) 0).put((byte) type).put(body).array();
    }

    /** Register reply: 6-7 code; on 0: 8-11 session, then session data and settings, each length-prefixed. */
    public static byte[] registerReply(int code, int session, String sessionData, String settings) {
        byte[] data = PushProtocol.text(sessionData);
        byte[] config = PushProtocol.text(settings);
        ByteBuffer body = ByteBuffer.allocate(8 + data.length + config.length).putShort((short) 0).putShort((short) code).putInt(session);
        return frame(CommandType.REGISTER.ordinal(), body.put(data).put(config).array());
    }

    /** Message frame: type 3 carries "package\nsender\ncontent"; type 9 the fields, content gzip-packed with encoding 1. */
    public static byte[] message(int type, int command, int messageId, String appPackage, String sender, String content, int encoding) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[6]);
        body.write(command);
        body.write(ByteUtil.intToBytes(messageId, 4));
        if (type == 3) {
            body.write(PushProtocol.text(appPackage + "\n" + sender + "\n" + content));
        } else {
            body.write(PushProtocol.text(appPackage));
            body.write(PushProtocol.text(sender));
            body.write(encoding);
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            if (encoding == 1) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                    gzip.write(bytes);
                }
                bytes = packed.toByteArray();
            }
            body.write(ByteUtil.intToBytes(bytes.length, 2));
            body.write(bytes);
        }
        return frame(type, body.toByteArray());
    }

    /** Control frame, type 19: byte 6 = 2 heartbeat answer, 10 ack with the id at 4-5. */
    public static byte[] control(int control, int id) {
        ByteBuffer body = ByteBuffer.allocate(13).putShort((short) id).put((byte) control);
        return frame(19, body.array());
    }

    public static void main(String[] args) throws IOException {
        StandInPushServer server = new StandInPushServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("[stand-in] push server listening on 127.0.0.1:" + server.getPort());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] parts = line.trim().split(" ", 6);
            try {
                if (parts[0].equals("msg") && parts.length == 6) {
                    server.push(message(3, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), parts[3], parts[4], parts[5], 0));
                } else if (parts[0].equals("hex") && parts.length == 2) {
                    byte[] frame = new byte[parts[1].length() / 2];
                    for (int i = 0; i < frame.length; i++) {
                        frame[i] = (byte) Integer.parseInt(parts[1].substring(2 * i, 2 * i + 2), 16);
                    }
                    server.push(frame);
                } else {
                    System.out.println("[stand-in] msg COMMAND ID PACKAGE SENDER CONTENT | hex FRAME");
                }
            } catch (RuntimeException e) {
                System.out.println("[stand-in] bad input: " + e);
            }
        }
    }
}

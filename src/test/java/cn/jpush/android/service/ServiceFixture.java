/*
 * Builds a PushService through Robolectric against a local StandInPushServer, waits until the
 * service's own connect threads have ended, then installs a ConnectThread that only marks itself
 * active and blocks on a latch, so tests push frames in with receive() instead of a socket read
 * loop. The constructor changes static PushService settings and close() sets them back, so every
 * fixture must be closed (try-with-resources), or later tests see the altered port, alarm flag and
 * session. lines() and await() drain the same queue, standIn.seen, so a line one of them takes is
 * gone for the other.
 */
package cn.jpush.android.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * A PushService created as Android creates it, pointed with its own setters at a stand-in push
 * server on loopback. Its connect thread reaches the stand-in and dies where hidden text stops
 * doConnect; the fixture then holds a live connect thread (as after registering) on that same
 * link, so frames go through handleIncoming as RecvPush hands them over.
 */
final class ServiceFixture implements AutoCloseable {
    static final String APP_KEY = "standin-test-app";
    final StandInPushServer standIn;
    final ServiceController<PushService> controller;
    final PushService service;
    private final CountDownLatch release = new CountDownLatch(1);
    ConnectThread link;

    ServiceFixture() throws Exception {
        // Port 0 lets the system pick a free port; getPort gives the one actually bound, and every
        // PushService port setting below uses that value.
        standIn = new StandInPushServer(0);
        PushService.setServerPort(standIn.getPort());
        // reports go to the alternate host ("", loopback) and port, where the stand-in takes them
        PushService.alternatePort = standIn.getPort();
        // scheduleAlarm looks the alarm service up by a hidden name (""): off, or onCreate ends there
        PushService.setAlarmEnabled(false);
        // All settings above must be in place before create, because create runs onCreate at once
        // and starts the service's connect threads.
        controller = Robolectric.buildService(PushService.class).create();
        service = controller.get();
        // The threads are joined first, so their connection is already logged; await then takes
        // that line off the queue so it cannot satisfy a later await.
        joinConnectThreads();
        await("connection from");
        // This thread never reads the socket; it stays alive until close() counts release down, so
        // the service sees a live connect thread while frames arrive only through receive().
        link = new ConnectThread(service) {
            @Override
            public void run() {
                active = true;
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // the fixture closes
                }
            }
        };
        link.start();
        // joinConnectThreads skips link, so calling it again later does not sit out the 10 s limit
        // on this parked thread.
        service.connectThread = link;
        PushService.sessionId = 1000L;
        // as ConnectThread does after registering; the one stored value ("" key) is then "1",
        // not the random id doConnect stored, which isWithinActiveHours would read as a day
        service.broadcastStatus(1, PushService.strings[23]);
    }

    /** Waits for the service's own connect threads to end where hidden text stops them. */
    void joinConnectThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConnectThread && thread != link) {
                // Each join waits at most 10 s; a thread still running after that is left running
                // and the constructor goes on.
                thread.join(10000);
            }
        }
    }

    /** Puts a frame in the receive buffer, as RecvPush does, and hands it to the service on a receiving thread. */
    void receive(byte[] frame) throws InterruptedException {
        // handleIncoming runs off the test thread, as it does under RecvPush; a frame longer than
        // recvBuffer throws inside this thread, and the test only sees the missing effects.
        Thread receiving = new Thread(() -> {
            System.arraycopy(frame, 0, service.recvBuffer, 0, frame.length);
            service.handleIncoming(frame.length);
        });
        receiving.start();
        receiving.join(10000);
        // Runs whatever handleIncoming posted to the main looper, such as broadcasts, before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every line the stand-in printed within the next seconds. */
    List<String> lines(int seconds) throws InterruptedException {
        // Fixed wait, then everything queued so far is taken; lines arriving later stay for the
        // next call.
        Thread.sleep(seconds * 1000L);
        List<String> lines = new ArrayList<>();
        standIn.seen.drainTo(lines);
        return lines;
    }

    /** The next line the stand-in printed that starts with prefix. */
    String await(String prefix) throws InterruptedException {
        // Lines that do not match are dropped; the loop fails only after 10 s pass with no line at
        // all, so a steady stream of other lines keeps it waiting.
        for (String line; (line = standIn.seen.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        fail("the stand-in saw no " + prefix);
        // Never reached, since fail throws AssertionError; the return only satisfies the compiler.
        return null;
    }

    @Override
    public void close() throws IOException {
        // Lets the run method of link return, so the parked thread ends.
        release.countDown();
        // The statics are reset to fixed values, not to values saved at construction.
        PushService.setServerPort(3000);
        PushService.alternatePort = 3000;
        PushService.setAlarmEnabled(true);
        PushService.sessionId = 0L;
        PushService.heartbeatInterval = 300;
        PushService.vibrateMode = false;
        PushService.pushEnabled = true;
        PushService.silentMode = false;
        standIn.close();
    }
}

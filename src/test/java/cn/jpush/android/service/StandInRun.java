/*
 * Runs PushService once under Robolectric against a StandInPushServer and prints each stage in
 * turn: onCreate, onStartCommand with the intent ServiceInterface.requestStart queued, one
 * AlarmReceiver firing, then destroy. Exceptions from onCreate and from the alarm receiver are
 * caught and printed so the later stages still run, while exceptions on other threads reach the
 * default uncaught handler. Each 2 s sleep gives the service's threads time to talk to the server
 * before the main looper is idled.
 */
package cn.jpush.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;


import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Not part of the test suite: the start command. Starts the stand-in push server (port from
 * -Dstandin.port, any free port by default) and PushService under Robolectric against it, and
 * prints what happens: the connections and requests the stand-in sees ([stand-in]), the
 * broadcasts the app receives, and where the service stops ([run]).
 *   mvn -B test -Dtest=StandInRun -Dstandin.port=3000
 */
@RunWith(RobolectricTestRunner.class)
public class StandInRun {
    /**
     * At most the first three frames are printed; Math.min keeps subList in range for shorter or
     * empty traces.
     */
    private static void print(String what, Throwable e) {
        StackTraceElement[] at = e.getStackTrace();
        System.out.println("[run] " + what + ": " + e + " at " + Arrays.asList(at).subList(0, Math.min(3, at.length)));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default handler is replaced for the whole process and never restored, so every
        // uncaught exception, from whichever thread, is printed with this label.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> print("connect thread stops", e));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Intents without extras print only the intent itself, which avoids calling keySet
                // on null.
                System.out.println("[run] the app receives " + intent + (extras == null ? "" : " " + extras.keySet() + " = " + extras.get("")));
            }
        }, new IntentFilter(""));
        // The port comes from the system property standin.port, 0 when unset; try-with-resources
        // closes the server after destroy or when a stage throws out of the block.
        try (StandInPushServer standIn = new StandInPushServer(Integer.getInteger("standin.port", 0))) {
            System.out.println("[run] stand-in push server on 127.0.0.1:" + standIn.getPort());
            PushService.setServerPort(standIn.getPort());
            // buildService only constructs the service; nothing runs until create.
            ServiceController<PushService> controller = Robolectric.buildService(PushService.class);
            System.out.println("[run] PushService.onCreate");
            try {
                controller.create();
            } catch (RuntimeException e) {
                print("onCreate stops", e);
            }
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("[run] PushService.onStartCommand with the connect intent");
            ServiceInterface.requestStart(app);
            // requestStart only records the start with Robolectric; getNextStartedService takes
            // that intent out, and startCommand delivers it with flags 0 and start id 1.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("[run] the heartbeat alarm fires");
            try {
                // The receiver gets an intent with no action and no extras.
                new AlarmReceiver().onReceive(app, new Intent());
            } catch (RuntimeException e) {
                print("AlarmReceiver stops", e);
            }
            // Unlike onCreate and the alarm, an exception from onDestroy is not caught and ends
            // the run.
            controller.destroy();
            System.out.println("[run] PushService destroyed");
        }
    }
}

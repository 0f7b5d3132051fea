package com.lannoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannoria.basic.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: starts the stand-in game server and SMS gateway, then lets Robolectric
 * start MainActivity the way Android does (create, start, resume) and prints the app's log while it runs.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = GameServer.start();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            server.stop();
        }
    }
}

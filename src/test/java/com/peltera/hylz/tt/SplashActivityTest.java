/*
 * Checks the splash: nothing starts before 2 s, then MainActivity starts and the splash finishes,
 * even though the update check finds no server.
 */
package com.peltera.hylz.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensMainActivityAfterTwoSecondsAndFinishes() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1900 ms of looper time stays just below the 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // no update server is running: the check fails and the splash goes on
        Intent[] next = new Intent[1];
        // runUntil keeps moving the clock while the failing check ends on its own thread.
        assertTrue(Looping.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

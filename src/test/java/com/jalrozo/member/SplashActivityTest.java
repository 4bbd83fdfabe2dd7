/*
 * Tests SplashActivity's timed hand-off. On create it shows one content view and posts a launch of
 * MainActivity that is due 3000 ms later, and it finishes once that launch runs. Pressing back
 * before then removes the posted launch and finishes the activity at once.
 */
package com.jalrozo.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsSplashThenStartsMainAfterThreeSecondsAndFinishes() {
        // Read before the build, so the waits below are measured from onCreate.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());

        // The frames of setup() move the clock on; the launch is due 3000 ms after onCreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
        // If setup() moved the clock 16 ms, the idle above ran 2983 ms, which puts the clock 1 ms
        // short of the launch.
        assertNull(Web.next(splash));
        // One more millisecond makes the launch due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = Web.next(splash);
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashRemovesThePendingLaunch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        // 5000 ms is well past the 3000 ms delay, so an empty queue shows the launch was removed
        // rather than only late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(Web.next(splash));
        assertTrue(splash.isFinishing());
    }
}

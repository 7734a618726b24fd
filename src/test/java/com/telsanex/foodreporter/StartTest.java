/*
 * Robolectric tests of the splash screen: it must show the version text, then start MainActivity
 * about two seconds of main-looper time after it comes up, and a splash that is paused and stopped
 * before then must still start MainActivity, once, after it is resumed.
 */
package com.telsanex.foodreporter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telsanex.foodreporter.ui.activity.MainActivity;
import com.telsanex.foodreporter.ui.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

    @Test
    public void splashShowsTheVersionThenOpensTheMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) splash.findViewById(R.id.splash_version)).getText().toString());

        // 1900 ms of main-looper time must not yet start anything, and 200 ms more must, so the
        // splash delay has to lie between 1900 and 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSplashLeftAndResumedStillOpensTheMainScreen() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.pause().stop();
        // The splash is stopped after 1000 ms and then idled 3000 ms, well past the delay, yet
        // nothing may be started while it is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        controller.restart().resume();
        // After restart and resume, 2100 ms must be enough to reach MainActivity, which the first
        // test also allows for a fresh splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // No second pending start may follow, so the pause and resume must not lead to
        // MainActivity being launched twice.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }
}

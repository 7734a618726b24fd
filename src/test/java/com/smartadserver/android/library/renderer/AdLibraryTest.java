/*
 * Checks parts of the ad library under Robolectric: which renderer ids the registry maps to
 * classes, how a banner renderer sets visibility through the main looper, how the motion listener
 * turns accelerometer and magnetic samples into MRAID JavaScript, and how its sensor registration
 * follows a held count. In the motion test the controller's web view is replaced by one that
 * records each injected script, so the assertions read the scripts in the order they were sent.
 */
package com.smartadserver.android.library.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.controller.mraid.MraidController;
import com.smartadserver.android.library.controller.mraid.sensor.MotionSensorListener;
import com.telsanex.foodreporter.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

public class AdLibraryTest extends AppTestCase {

    @Test
    public void registryListsBannerAndRewardedVideoOnly() {
        // Exactly ids 100 and 200 are listed, in that order. An id outside the list gives false
        // and a null class rather than an exception.
        assertArrayEquals(new int[]{100, 200}, RendererRegistry.getSupportedIds());
        assertTrue(RendererRegistry.isSupported(200));
        assertFalse(RendererRegistry.isSupported(300));
        assertEquals(BannerRenderer.class, RendererRegistry.getRendererClass(100));
        assertNull(RendererRegistry.getRendererClass(300));
    }

    @Test
    public void bannerShowsWhenValidAndHidesOtherwise() {
        SASBannerView banner = new SASBannerView(RuntimeEnvironment.getApplication());
        BannerRenderer renderer = new BannerRenderer(banner);
        banner.setVisibility(View.GONE);
        // The supplier decides whether the ad is valid. The visibility change is posted to the
        // main looper, so the view stays GONE until the looper is idled two lines below.
        renderer.render(null, null, () -> true);
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // An invalid ad ends INVISIBLE, not GONE, so the view still takes up its space in the
        // layout.
        renderer.render(null, null, () -> false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    /**
     * Builds an event of the given sensor type whose three values are x, y and z.
     */
    private static SensorEvent event(int type, float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(new float[]{x, y, z}).build();
    }

    /**
     * Wraps Thread.sleep so the tests need no throws clause; an interrupt fails the test.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void motionEventsReachTheAdWebViewAsJavaScript() {
        // the listener times samples with the wall clock, so the test waits between them
        Context context = RuntimeEnvironment.getApplication();
        MraidController controller = new MraidController(context);
        final List<String> scripts = new ArrayList<>();
        // Overrides only injectJavaScript, so nothing is rendered and each script is appended to
        // the list in the order it was sent.
        controller.webView = new MraidController.MraidWebView(context) {
            @Override
            public void injectJavaScript(String script) {
                scripts.add(script);
            }
        };
        MotionSensorListener listener = new MotionSensorListener(context, controller);

        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f));
        assertEquals("mraid.fireTiltChangeEvent({ x : \"0.0\", y : \"0.0\", z : \"9.8\"})", scripts.get(0));
        // The controller also keeps the last tilt; 9.8 is the z value of the sample just sent.
        assertEquals(9.8f, controller.tiltZ, 0.0001);

        // two strong samples within 500 ms fire one shake
        sleep(150);
        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 20, 0, 9.8f));
        sleep(150);
        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, -20, 0, 9.8f));
        // The four scripts are the first tilt, the tilt of the x=20 sample, then the shake, then
        // the tilt of the x=-20 sample. The shake is sent before the tilt of the sample that
        // completes it.
        assertEquals(4, scripts.size());
        assertEquals("mraid.fireShakeEvent()", scripts.get(2));

        // a sample within 100 ms of the last one is not sent
        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 1, 1, 1));
        // This sample follows the previous one with no sleep, so it falls inside the 100 ms gap
        // and adds no script; the 150 ms sleeps above are what let the earlier samples through.
        assertEquals(4, scripts.size());

        // a strong sample after a quiet gap fires no shake, only its tilt
        sleep(700);
        // The 700 ms sleep is longer than the 500 ms shake window, so this strong sample completes
        // no shake. Index 4 is only its tilt, and the count goes from 4 to 5.
        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 30, 0, 9.8f));
        assertEquals(5, scripts.size());
        assertTrue(scripts.get(4).startsWith("mraid.fireTiltChangeEvent({ x : \"30.0\""));

        // a magnetic reading after an accelerometer one gives the heading in degrees
        listener.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -30));
        // Unlike the tilt and shake scripts, the heading call ends with a semicolon and carries a
        // whole number of degrees.
        assertEquals("mraid.fireHeadingChangeEvent(-43);", scripts.get(5));
    }

    @Test
    public void sensorsStayRegisteredWhileACountIsHeld() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow manager so the listener has a sensor to register
        // on.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MotionSensorListener listener = new MotionSensorListener(context, new MraidController(context));
        listener.registerShake();
        listener.registerShake();
        assertTrue(shadowOf(manager).hasListener(listener));
        // Two registrations and one manual decrement leave a count held, so unregisterIfUnused
        // keeps the listener. reset then removes it even though the test never brought the count
        // to zero.
        listener.shakeRefCount--;
        listener.unregisterIfUnused();
        assertTrue(shadowOf(manager).hasListener(listener));
        listener.reset();
        assertFalse(shadowOf(manager).hasListener(listener));
    }
}

/*
 * Turns Android accelerometer and magnetometer readings into MRAID shake, tilt and heading events,
 * which it injects as JavaScript into the controller's web view. Three public counters record how
 * many shake, heading and compass users exist. The register methods increment them and start
 * sensors only on the first registration. unregisterIfUnused drops every sensor only once all
 * three counters are zero. No method here decrements the counters; reset zeroes all of them.
 */
package com.smartadserver.android.library.controller.mraid.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.smartadserver.android.library.controller.mraid.MraidController;

import java.util.List;

public final class MotionSensorListener implements SensorEventListener {
    /**
     * Reference count for listeners related to shake events.
     */
    public int shakeRefCount = 0;
    /**
     * Reference count for registrations made through registerHeading().
     */
    public int headingRefCount = 0;
    /**
     * Reference count for registrations of the magnetic field sensor.
     */
    public int compassRefCount = 0;
    /**
     * Reference to MraidController object.
     */
    MraidController controller;
    private SensorManager sensorManager;
    /**
     * Used for every registration; registerHeading switches it to SENSOR_DELAY_GAME, and it stays
     * there for later registrations.
     */
    private int sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
    private float[] accelerometerValues = {0.0f, 0.0f, 0.0f};
    /**
     * Stays null until the first magnetometer event, which keeps heading computation off until
     * then.
     */
    private float[] magneticValues;
    private float[] previousAccelerometerValues = {0.0f, 0.0f, 0.0f};
    private int shakeCount;
    private long lastShakeTime;
    private long lastSampleTime;
    private long lastShakeEventTime;
    private float[] orientation = { -1.0f, -1.0f, -1.0f };
    private boolean accelerometerReady;
    private boolean magneticReady;


    /**
     * Creates a sensor listener object.
     *
     * @param context    Application context.
     * @param controller Reference to MraidController.
     */
    public MotionSensorListener(Context context, MraidController controller) {
        this.controller = controller;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Set the update frequency of the listeners.
     *
     * @param nsec the sensor delay passed to SensorManager.registerListener.
     */
    public final void setSensorDelay(int nsec) {
        sensorDelay = nsec;

        // Re-registration at the new delay happens only when shake or heading users exist;
        // otherwise the value is just kept for the next register call.
        if (shakeRefCount > 0 || headingRefCount > 0) {
            unregisterIfUnused();
            registerAccelerometer();
        }
    }

    /**
     * Registers the sensor listener related to shake events.
     */
    public final void registerShake() {
        if (shakeRefCount == 0) {
            registerAccelerometer();
        }

        shakeRefCount++;
    }

    /**
     * Registers the accelerometer listener with a faster update rate.
     */
    public final void registerHeading() {
        if (headingRefCount == 0) {
            // The counter is still zero here, so setSensorDelay re-registers only if shake users
            // exist; the call below then registers at game rate.
            setSensorDelay(SensorManager.SENSOR_DELAY_GAME);
            registerAccelerometer();
        }

        headingRefCount++;
    }

    /**
     * Registers the magnetic field and accelerometer listeners.
     */
    public final void registerCompass() {
        if (compassRefCount == 0) {
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

            // Without a magnetometer nothing is registered, yet the counter below still
            // increments.
            if (sensors.size() > 0) {
                sensorManager.registerListener(this, sensors.get(0), sensorDelay);
                registerAccelerometer();
            }
        }

        compassRefCount++;
    }

    /**
     * Registers the sensor listener related to accelerometer events.
     */
    private void registerAccelerometer() {
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (sensors.size() > 0) {
            sensorManager.registerListener(this, sensors.get(0), sensorDelay);
        }
    }

    /**
     * Releases the sensor listeners currently held if no feature is still using them.
     */
    public final void unregisterIfUnused() {
        // unregisterListener(this) removes this listener from every sensor it was registered on,
        // the magnetometer included.
        if (compassRefCount == 0 && headingRefCount == 0 && shakeRefCount == 0) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values.clone();
                magneticReady = true;
                break;

            case Sensor.TYPE_ACCELEROMETER:
                // Keeps the old array reference, which is safe to hold because each new reading is
                // a fresh clone.
                previousAccelerometerValues = accelerometerValues;
                accelerometerValues = event.values.clone();
                accelerometerReady = true;
                break;
        }

        // Both flags must be set, so a heading event needs one fresh reading from each sensor
        // since the previous heading event.
        if (magneticValues != null && accelerometerValues != null && accelerometerReady && magneticReady) {
            accelerometerReady = magneticReady = false;
            float[] rot = new float[9];
            float[] inc = new float[9];
            SensorManager.getRotationMatrix(rot, inc, accelerometerValues, magneticValues);
            orientation = new float[3];
            // orientation[0] is the azimuth in radians; for example, π/2 becomes 90 after scaling,
            // and the int cast truncates toward zero.
            SensorManager.getOrientation(rot, orientation);
            // azimuth converted from radians to degrees
            controller.webView.injectJavaScript("mraid.fireHeadingChangeEvent(" + (int) (orientation[0] * 57.29577951308232d) + ");");
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();

            // If more than 500 ms pass between fast samples, the count restarts, so the two fast
            // samples must be close together.
            if ((curTime - lastShakeTime) > 500) {
                shakeCount = 0;
            }

            // Samples are at least 100 ms apart; lastSampleTime starts at 0, so the first
            // accelerometer event always passes.
            if ((curTime - lastSampleTime) > 100) {
                long diffTime = (curTime - lastSampleTime);
                // Compares the sums of the axes rather than a vector magnitude, so +2 on x and −2
                // on y gives a delta of 0. The previous values are from the immediately preceding
                // event, not from the last sample.
                float delta = Math.abs(
                        accelerometerValues[0] + accelerometerValues[1] +
                        accelerometerValues[2] - previousAccelerometerValues[0] -
                        previousAccelerometerValues[1] - previousAccelerometerValues[2]);

                // Example: a delta of 6 over 110 ms gives 6/110*10000 ≈ 545, which is above 500
                // and counts as a fast sample.
                float speed = (delta / diffTime) * 10000;

                if (speed > 500) {
                    shakeCount++;

                    if (shakeCount >= 2) {
                        // Fires at most one shake event per second; the count resets only when an
                        // event actually fires.
                        if ((curTime - lastShakeEventTime) > 1000) {
                            lastShakeEventTime = curTime;
                            shakeCount = 0;
                            controller.webView.injectJavaScript("mraid.fireShakeEvent()");
                        }
                    }

                    lastShakeTime = curTime;
                }

                lastSampleTime = curTime;
                controller.tiltX = accelerometerValues[0];
                controller.tiltY = accelerometerValues[1];
                controller.tiltZ = accelerometerValues[2];
                // Each tilt value is quoted as a string inside a JavaScript object literal.
                String valuesJSON = "{ x : \"" + controller.tiltX + "\", y : \"" +
                        controller.tiltY + "\", z : \"" + controller.tiltZ + "\"}";
                controller.webView.injectJavaScript("mraid.fireTiltChangeEvent(" + valuesJSON + ")");

            }
        }
    }

    /**
     * Resets this sensor listener to its initial state.
     */
    public final void reset() {
        // With every counter at zero, unregisterIfUnused always unregisters; any exception it
        // throws is swallowed.
        shakeRefCount = headingRefCount = compassRefCount = 0;

        try {
            unregisterIfUnused();
        } catch (Exception e) {
        }
    }
}

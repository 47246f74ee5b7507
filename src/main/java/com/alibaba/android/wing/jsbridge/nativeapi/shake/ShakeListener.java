/*
 * Turns accelerometer samples into shake callbacks. start registers at game rate, each accepted
 * sample is compared with the previous one, and stop unregisters.
 */
package com.alibaba.android.wing.jsbridge.nativeapi.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and reports a shake when the movement between two samples is fast
 * enough.
 */
public class ShakeListener implements SensorEventListener {
    /** Speed (change of acceleration per sampling interval, scaled) that counts as a shake. */
    private static final int SPEED_THRESHOLD = 3000;
    /** Minimum time between two compared samples, in ms. */
    private static final int UPDATE_INTERVAL = 70;

    private final Context context;
    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastUpdateTime;

    public ShakeListener(Context context) {
        this.context = context;
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.onShakeListener = listener;
    }

    /** Registers with the accelerometer, if the device has one. */
    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // Zero marks that there is no sample yet, so the first event after each start only
            // seeds the previous values.
            lastUpdateTime = 0;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        // Does nothing when start never ran.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        long interval = now - lastUpdateTime;
        // Samples within 70 ms of the last accepted one are dropped without moving the baseline,
        // so every comparison spans at least 70 ms.
        if (interval < UPDATE_INTERVAL) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        boolean first = lastUpdateTime == 0;
        float dx = x - lastX;
        float dy = y - lastY;
        float dz = z - lastZ;
        // The baseline moves on every accepted sample, whether or not it counts as a shake.
        lastUpdateTime = now;
        lastX = x;
        lastY = y;
        lastZ = z;
        if (first) {
            return;
        }
        // The change of the acceleration vector is divided by the elapsed ms and multiplied by
        // 10000. For example, a 21 m/s² change over 70 ms gives 21 / 70 × 10000 = 3000, which just
        // counts as a shake, while the same change over 100 ms gives 2100.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
        if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Receives each detected shake. */
    public interface OnShakeListener {
        void onShake();
    }
}

/*
 * Turns accelerometer samples into shake callbacks: each sample's length is measured in units of
 * standard gravity. A callback fires only when shaking has been opened with setOpenShake(true),
 * the threshold is passed and the last report is old enough. The sensor stays registered between
 * onResume and onPause whether or not shaking is open.
 */
package com.brilevan.yksmartplug.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇: reports a shake (acceleration above 2 g, at most once a second) while shaking is open.
 * onResume/onPause register and unregister the accelerometer.
 */
public class ShakeListener implements SensorEventListener {

	private static final float SHAKE_G = 2.0f;
	private static final long SHAKE_INTERVAL_MS = 1000;

	public interface ShakeInterface {

		void shakeDetected();
	}

	private final SensorManager mSensorManager;
	private final ShakeInterface mShakeInterface;
	private boolean isOpenShake = false;
	private long mLastShakeTime = 0;

	public ShakeListener(Context context, ShakeInterface shakeInterface) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mShakeInterface = shakeInterface;
	}

	public void setOpenShake(boolean openShake) {
		isOpenShake = openShake;
	}

	public void onResume() {
		Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void onPause() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// A phone at rest reads about 9.81 m/s², giving g of about 1, so a sample must exceed
		// about 19.6 m/s² to count.
		float g = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		// Both comparisons are strict, and mLastShakeTime starts at 0, so the first strong sample
		// is reported at once.
		if (isOpenShake && g > SHAKE_G && now - mLastShakeTime > SHAKE_INTERVAL_MS) {
			mLastShakeTime = now;
			mShakeInterface.shakeDetected();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

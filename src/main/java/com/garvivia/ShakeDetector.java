package com.garvivia;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls the listener when the accelerometer reads a shake, at most once in SHAKE_SPACING_NS.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	/** In g: well above the 1 g that a phone at rest reads. */
	private static final float SHAKE_THRESHOLD = 2.5F;
	/**
	 * Half a second, in the nanoseconds that SensorEvent.timestamp uses.
	 */
	private static final long SHAKE_SPACING_NS = 500000000L;

	private final OnShakeListener mListener;
	/**
	 * Starts one spacing back, so the first shake is reported even at timestamp 0.
	 */
	private long mShakeTime = -SHAKE_SPACING_NS;

	public ShakeDetector(OnShakeListener listener) {
		mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by gravity gives g: a phone at rest reads about 1, and a hard shake passes 2.5.
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) > SHAKE_THRESHOLD
				&& event.timestamp - mShakeTime >= SHAKE_SPACING_NS) {
			mShakeTime = event.timestamp;
			mListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

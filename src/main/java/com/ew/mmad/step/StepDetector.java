package com.ew.mmad.step;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds steps in accelerometer readings: a step is the magnitude of the acceleration rising above
 * HIGH after it has fallen below LOW, at least MIN_INTERVAL after the last step. Each step calls
 * onStep of every added listener.
 */
public class StepDetector implements SensorEventListener {

	/** m/s²: at rest the magnitude is gravity, about 9.8 */
	static final float HIGH = 11.5f, LOW = 10.3f;
	/**
	 * 0.25 s in nanoseconds, the unit of SensorEvent.timestamp; at most four steps a second count.
	 */
	static final long MIN_INTERVAL = 250000000L;

	private final List<StepListener> listeners = new ArrayList<StepListener>();
	private boolean above;
	/**
	 * One interval back, so a first rise counts even at timestamp 0.
	 */
	private long lastStep = -MIN_INTERVAL;

	public void addStepListener(StepListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// An event without a sensor is taken as accelerometer data.
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// E.g. (0, 0, 13) gives 13, above HIGH; lying still gives about 9.8, below LOW.
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		if (!above && magnitude > HIGH) {
			above = true;
			// A rise within MIN_INTERVAL still sets above, so it is used up without counting, and
			// the magnitude must fall below LOW before the next rise.
			if (event.timestamp - lastStep >= MIN_INTERVAL) {
				lastStep = event.timestamp;
				for (StepListener listener : listeners) {
					listener.onStep();
				}
			}
		} else if (above && magnitude < LOW) {
			above = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

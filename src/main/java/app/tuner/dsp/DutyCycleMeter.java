/*
 * Estimates what fraction of time something is on, using uptime milliseconds. markOn adds the time
 * since the last markOff to the off total. markOff adds the time since the last markOn to the on
 * total. The ratio of those totals is exponentially smoothed, and updateEstimate recomputes it at
 * most once per 1500 ms. reset zeroes the totals and restarts that rate-limit clock.
 */
package app.tuner.dsp;

import android.os.SystemClock;

/**
 * The Duty cycle meter updates the duty cycle estimate at most once every 1.5 seconds.
 */
public class DutyCycleMeter {
	private double onDuration;
	private double offDuration;
	private double smoothedRatio = -1.0;
	private int lastOnTime;
	private int lastOffTime;
	private int lastUpdateTime;
	private boolean initialized;
	private boolean lastWasOn;
	private double lastRatio = -1.0;

	public DutyCycleMeter() {
	}

	private void updateEstimate(int currTime) {
		// Only one estimate every... 1500 msec
		if (currTime - lastUpdateTime < 1500)
			return;

		lastUpdateTime = currTime;
		// The ratio uses cumulative totals since reset, not the last interval. With both totals at
		// zero it is NaN, which fails the > 0 test and is ignored.
		double ratio = onDuration / (onDuration + offDuration);
		if (ratio > 0) {
			if (smoothedRatio > 0) {
				// New estimates are weighted 20%. For example, a smoothed 0.5 and a new ratio of
				// 0.25 give 0.45.
				smoothedRatio = smoothedRatio * 0.8 + ratio * 0.2;
			} else {
				smoothedRatio = ratio;
			}
		}
		if (smoothedRatio > 0)
			lastRatio = smoothedRatio;
	}

	/**
	 * Returns -1 until the first positive estimate exists.
	 */
	public double getRatio() {
		if (smoothedRatio >= 0)
			return smoothedRatio;
		else
			return lastRatio;
	}

	public void reset() {
		lastUpdateTime = (int) SystemClock.uptimeMillis();
		onDuration = 0;
		offDuration = 0;
		smoothedRatio = -1.0;
		lastRatio = -1.0;
		initialized = false;
	}

	public void markOn() {
		int currTime = (int) SystemClock.uptimeMillis();
		if (initialized) {
			offDuration += currTime - lastOnTime;
			if (lastWasOn) {
				updateEstimate(currTime);
			}
		} else {
			initialized = true;
			lastWasOn = true;
		}
		lastOffTime = currTime;
	}

	public void markOff() {
		int currTime = (int) SystemClock.uptimeMillis();
		if (initialized) {
			onDuration += currTime - lastOffTime;
			if (!lastWasOn) {
				updateEstimate(currTime);
			}
		} else {
			initialized = true;
			lastWasOn = false;
		}
		lastOnTime = currTime;
		updateEstimate(currTime);
	}
}

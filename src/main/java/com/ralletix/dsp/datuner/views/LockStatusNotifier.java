/*
 * Shows a short status message for the tuner's lock mode on the status overlay, keeping that mode
 * as a small bit field. setLockState rewrites the two low bits (1 for a plain lock, 2 for a filter
 * lock, 0 for none), and setPitchPipeLock rewrites bit 3; each leaves the other bits alone and
 * then calls updateLabel with the frequency to show. updateLabel picks the message from the
 * combined value, so 9 and 10 mean a pitch-pipe lock on top of a plain or filter lock.
 */
package com.ralletix.dsp.datuner.views;

import com.ralletix.dsp.datuner.App;
import com.cyrolin.dsp.datuna.R;

import app.tuner.dsp.FrequencyMath;

class LockStatusNotifier {

	// Bits 0-1: lock state, bit 3: pitch pipe
	private int mode = 0;
	
	private void updateLabel(double frequency) {
		DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
		StatusOverlay controller;
		
		if (surface!= null) {
			// Panel 1 shows the status text; with no surface or panel, no message is shown.
			controller = (StatusOverlay)surface.getWidget(1);
		} else {
			controller = null;
		}
		if (controller == null) {
			return;
		}

		String msg;
		
		String freqString;
		// Precision drops as the value grows, so about four digits show: 440 falls in the
		// under-1000 branch and is rounded to 0.1 Hz, while 12345 becomes 12.345 rounded to 0.01
		// kHz.
		if (frequency < 10) {
			freqString = FrequencyMath.roundToString(frequency, 0.001) + "Hz";
		} else if (frequency < 100) {
			freqString = FrequencyMath.roundToString(frequency, 0.01) + "Hz";			
		} else if (frequency < 1000) {
			freqString = FrequencyMath.roundToString(frequency, 0.1) + "Hz";			
		} else if (frequency < 10000) {
			freqString = FrequencyMath.roundToString(frequency, 1.0) + "Hz";			
		} else {
			freqString = FrequencyMath.roundToString(frequency / 1000.0, 0.01) + "kHz";
		}
		
		// Any combined value without a case shows no message.
		switch(mode) {
		case 0:
			msg = App.getInstance().getString(R.string.auto_tuner_chromatic);
			controller.showStatus(msg, 1200);
			break;
		case 1:
			msg = App.getInstance().getString(R.string.screen_locked_at) + freqString;
			controller.showStatus(msg, 1200);
			break;
		case 2:
			msg = App.getInstance().getString(R.string.filter_locked_at) + freqString;
			controller.showStatus(msg, 1200);
			break;
		case 9:
		case 10:
			msg = App.getInstance().getString(R.string.pitch_pipe_locked_at) + freqString;
			controller.showStatus(msg, 1200);
			break;
		case 8:
			msg = App.getInstance().getString(R.string.auto_tuner_plus_pitch_pipe);
			controller.showStatus(msg, 1200);
			break;
		default:
			break;
		}
	}
	
	void setLockState(boolean isLocked, boolean isFilterLocked, double frequency) {
		// Clearing only the two low bits keeps the pitch-pipe bit intact.
		mode = (mode & ~0x03);
		if (isLocked) {
			if (!isFilterLocked) {
				mode = mode | 1;
			} else {
				mode = mode | 2;
			}
		} else {
			mode = mode | 0;
		}
		updateLabel(frequency);
	}
	
	void setPitchPipeLock(boolean isLocked, double frequency) {
		mode = (mode & ~0x08);
		if (isLocked) {
			mode = mode | 8;
		} else {
			mode = mode | 0;	// No pitch pipe...
		}
		updateLabel(frequency);
	}

}

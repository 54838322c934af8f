/*
 * Checks that audio samples arrive at the expected rate. Checking starts only after setOnFailure
 * grants a 60-second budget. onSamples then measures the rate over windows of at least 8 seconds,
 * spending each window from the budget. A miss shows a toast on the main activity's UI thread, and
 * the third miss in a row runs the failure callback there instead.
 */
package app.tuner.dsp;

import android.app.Activity;
import android.os.SystemClock;

import com.ralletix.dsp.datuner.activities.MainActivity;

public class SampleRateWatchdog {
  private final int expectedRate;
  private Runnable onFailure;
  private int warmupMs;
  private long sampleCount;
  private int lastCheckMs;
  private int failureRetries;
  private boolean armed;

  public SampleRateWatchdog(int expectedRate) {
	this.expectedRate = expectedRate;
  }
  
  public int getExpectedRate() {
	return expectedRate;
  }
  
  public void onSamples(int numSamples) {
	int nowMs = (int) SystemClock.uptimeMillis();
	int intervalMs;
	
	sampleCount += numSamples;
	  
    // With no budget, either before setOnFailure or once it is spent, samples are only counted.
    if (warmupMs <= 0)
      return;
      
    // The first checked call starts the window from now with a zero count.
    if (!armed) {
      reset();
      armed = true;
    } else if ((intervalMs = nowMs - lastCheckMs) >= 8000) {
      warmupMs -= intervalMs;

      // Example: 352800 samples over 8000 ms is 44100 per second. Against 48000 that is an 8.1%
      // error, above the threshold, so it counts as a miss.
      float actual = sampleCount * 1000f / intervalMs;
      float error = (100 * Math.abs(expectedRate - actual)) / expectedRate;
      
      if (error >= 7.2312527f) {
    	if (++failureRetries >= 3) {  
    	  // The count restarts even when no activity is available to run the callback.
    	  failureRetries = 0;

    	  Activity activity = MainActivity.getInstance();

    	  if (null != activity) {
    	    reset();

    	    activity.runOnUiThread(onFailure);
    	  }
    	} else {
    	  Activity activity = MainActivity.getInstance();

    	  if (null != activity) {
    	    activity.runOnUiThread(new Runnable() {
    	      @Override
    	      public void run() {
    			try {
    			  AppLog.toastShort("Mic failure", " at " + expectedRate + "Hz, retry #" + failureRetries);
    			} catch (Exception e) {
    				
    			}
    		  }
    	    });
    	  }
    	}
      } else {
    	failureRetries = 0;
      }

      // Every window ends here, pass or miss, so the next one starts from zero.
      lastCheckMs = nowMs;
      sampleCount = 0L;
    }
  }
  
  public void reset() {
	lastCheckMs = (int) SystemClock.uptimeMillis();
	sampleCount = 0L;
	failureRetries = 0;
	armed = false;
  }
  
  public void setOnFailure(Runnable callback) {
	onFailure = callback;
	warmupMs = 60000;
	warmupMs = Math.max(12 * 3000, 60000);
  }
}

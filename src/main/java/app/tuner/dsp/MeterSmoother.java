/*
 * Smooths incoming level ratios and derives an adaptive meter scale from them. update must be
 * called repeatedly with the current time and acts only about every 100 ms. After it acts,
 * ratioToLevel and levelToValue convert with the new scale and gain. decibelMode is static, so it
 * switches every instance at once.
 */
package app.tuner.dsp;

public class MeterSmoother {   
  public float smoothed;
  
  private float gain;
  private float target;
  private float inverseScale;
  private float scale;
  private long nextUpdateMs;
  
  public static boolean decibelMode = true;  
    
  public float getGain() {
	return gain;
  }
  
  public float ratioToLevel(float value) {
	final float level = scale * (value / gain);
	final float retValue = (decibelMode ? (20 * (float)Math.log10(level)) : level);
	
	return retValue;
  }

  public float getTarget() {
	return target;
  }
  
  /**
   * Inverse of ratioToLevel. In decibel mode, ratioToLevel gives 20*log10(scale*v/gain), and this
   * returns gain*10^(r/20)/scale.
   */
  public float levelToValue(float ratio) {
	final float value = (decibelMode ? (inverseScale * (float) Math.pow(10.0, ratio * 0.05f)) :
      (inverseScale * ratio)) * gain;
	
	return value;
  }
  
  public void setGain(float value) {
	this.gain = value;
  }
  
  public void scheduleNext(long timeMillis) {
	nextUpdateMs = timeMillis + 100L;
  }
  
  public void update(long timeMillis, float ratio) {
	final int timeRemaining = (int) (nextUpdateMs - timeMillis);
	
	if (timeRemaining <= 0) {		
	  final float factor = 0.333333f;
	  
      // Each step closes a third of the gap. The target then follows smoothed plus 9 dB (or plus
      // 36 linear units), capped at 101.
      smoothed = smoothed - (smoothed - ratio) * factor;
		  
	  final float finalTarget = decibelMode ? Math.min(smoothed + 9, 101.0f) 
	                                        : Math.min(smoothed + 36, 101.0f);
	  
	  target = target - (target - finalTarget) * factor;

	  if (decibelMode) {
	    scale = (float) Math.pow(10.0, target / 20.0f);
	    
	    inverseScale = 1f / scale;
	  } else {
	    scale = target;
	    
	    inverseScale = 1f / target; 
	  }
	  
	  // Lateness of up to 50 ms is taken off the next interval: a call 30 ms past the deadline
	  // gives a timeRemaining of -30, so the next update comes 70 ms later.
	  nextUpdateMs = timeMillis + 100L + Math.max(-50, timeRemaining);
	}
  }
}

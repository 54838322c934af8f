/*
 * Listens for a new reference pitch. startListening runs a worker thread that polls the detector
 * about every 50 ms, averages reference readings within 10% of the current ref_freq parameter, and
 * writes the average back once enough are accepted. listenerThread marks the one live worker: each
 * start replaces it, and each loop pass, write and cleanup checks it, so an older worker stops
 * without acting. The detector is held weakly and swapped on each getInstance call. A run gives up
 * after 20 seconds without an accepted reading.
 */
package app.tuner.dsp;

import android.os.SystemClock;

import app.tuning.SignalInterpreter;
import com.ralletix.dsp.datuner.App;
import com.cyrolin.dsp.datuna.R;

import java.lang.ref.WeakReference;

public class ReferenceFrequencyListener {
  static ReferenceFrequencyListener instance;

  WeakReference<SignalInterpreter> detectorRef = new WeakReference<SignalInterpreter>(null);
  private Thread listenerThread;
  
  public synchronized static ReferenceFrequencyListener getInstance(SignalInterpreter detector) {  
	if (instance == null) {
	  instance = new ReferenceFrequencyListener();
	}
	
	instance.setDetector(detector);
	
	return instance;
  }
  
  private void setDetector(SignalInterpreter detector) {
	detectorRef = new WeakReference<SignalInterpreter>(detector);
  }
    
  public void startListening(DspParams params) {
  	Thread thisThread = new Thread() {
  	  @Override
  	  public void run() {   	
  		Thread.currentThread().setName("ReferenceFrequencyListener-listen");
  		  
  		// A worker that is still current waits one second before listening begins.
  		if (listenerThread == this) {
  		  try { Thread.sleep(1000); } catch (InterruptedException e) { }
  		}
  		
  		// restarted on every accepted reading, so the timeout counts from the last one
  		long initialTimeMillis = SystemClock.uptimeMillis();
  		
  	  	try {	
  	  	  long timeMillis = SystemClock.uptimeMillis();
  	  	  
  	  	  boolean complete = false;
  	  	  
  		  DspParams.ParamKey key = new DspParams.ParamKey("ref_freq", 0);
  		  
  		  double referenceHz = params.peekDouble(key);
  		  
  		  // Accepted band: a reference of 440 admits readings from 396 to 484.
  		  double maxRef = referenceHz * 1.1;
  		  double minRef = referenceHz * .9;
  		  double total = 0;
  		  
  		  int attempts = 0;
  		  
  		  // valid counts down on each detected poll, and a reading is taken once it reaches 0, so
  		  // the first two polls of each detection are skipped. Losing the signal resets the count.
  		  // A run completes after 27 accepted readings, or when the signal drops after at least
  		  // 13.
  		  final int settlingTime = 3;
  		  final int validationAttempts = 27;
  		  final int correlationTime = 13;
  		  
  		  int valid = settlingTime;
  		  
  		  try {
  		    App context = App.getInstance();
  		  
  			if (null != context) {
  			  String listening = context.getString(R.string.listening_for_new_reference);
  			  AppLog.logToUi(null, listening, 1000);
  			}
  		  } catch (Exception e) {
  		  
  		  }
  		  
  		  while (!complete && (listenerThread == this)) {
  		    long localTimeMillis = SystemClock.uptimeMillis();
  		    // Only the low 16 bits of the elapsed milliseconds are kept, so the value fits an int.
  		    int delta = (int) ((localTimeMillis - timeMillis) & 0xffffL);
  		    
  		    // The loop sleeps 12 ms per pass but acts only when at least 50 ms have passed since
  		    // the last acting pass.
  		    if (delta >= 50) {
  		      delta = (int) ((localTimeMillis - initialTimeMillis) & 0xffffL);
  		      
  		      if (delta > 20000) {	// 20 second timeout
  		      	try {
  			      App context = App.getInstance();
  		      	
  		      	  if (null != context) {
  		      		String timedOut = context.getString(R.string.ref_listening_timed_out);
  		      		AppLog.logToUi(null, timedOut, 3000);
  		      	  }
  		      	} catch (Exception e) {
  		      	  
  		      	}
  		      	
  		      	// Clearing listenerThread ends the loop, since the loop condition requires this
  		      	// thread to be current.
  		      	listenerThread = null;
  		      } else {
  		      	SignalInterpreter detector = detectorRef.get();
  		      	
  		        // The detector has been collected, so the run stops.
  		        if (detector == null) {
  		          listenerThread = null;
  		        } else {
  		          if (detector.isSignalDetected()) {
  		            if (--valid <= 0) {
  		      	      double refFreq = detector.getReferenceHz();
  		      	  
  		      	      if (refFreq >= minRef && refFreq <= maxRef) {
  		      	        total += refFreq;
  		      		    attempts++;
  		      		
  		      		    AppLog.logToUi(null, "Ref = " + FrequencyMath.formatFrequency(total / attempts), 1200);
  		      		
  		      		    initialTimeMillis = localTimeMillis;
  		      	      }
  		      	  
  		      	      if (attempts >= validationAttempts)
  		      	        complete = true;
  		            }
  		          } else { 
  		            if (attempts >= correlationTime)
  		              complete = true;
  		        
  		        	valid = settlingTime;
  		          }
  		            
  		      	  if (complete) {
  		      	    // attempts is at least 13 here, since both ways to complete require that, so
  		      	    // the division is defined.
  		      	    double value = total / attempts;
  		      	  
  		      	    AppLog.logToUi(null, "Final Ref = " + FrequencyMath.formatFrequency(value), 2500);
  		      	  
  		      	    // Only a current worker stores the value, so a replaced worker cannot
  		      	    // overwrite a newer run's result.
  		      	    if (listenerThread == this) {
  		      	      listenerThread = null;
  		      		  params.setDouble(key, value);
  		      	    }
  		      	  }
  		        }
  		      }
  		      
  		      timeMillis = localTimeMillis;
  		    }
  		  	
  		    if (listenerThread == this)
  		      try { Thread.sleep(12); } catch (InterruptedException e) { }
  		  }
  	  	} catch (Exception e) {
  	  		// Any failure is logged and falls through to the cleanup below.
  	  		AppLog.warningWithException(this.getClass().getName(), "Exception caught when sampling reference freq", e);
  	  	}
  	  	
  	  	if (listenerThread == this)
  	  	  listenerThread = null;
  	  }
    };
  	
    // Set before start, so the previous worker, if any, sees that it is no longer current.
    listenerThread = thisThread;
    
    thisThread.start();
  }  
}

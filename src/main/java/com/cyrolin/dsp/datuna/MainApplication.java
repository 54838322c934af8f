/*
 * Application object that exposes itself through a static instance, set in onCreate and cleared in
 * onTerminate. It also keeps a lock-guarded count of references that activities take and return,
 * and tells a RefWatcher of each acquire and release.
 */
package com.cyrolin.dsp.datuna;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

public class MainApplication extends Application {
	private static MainApplication instance = null;
	RefWatcher tracker = null;
	Integer refCount = 0;
	
	public MainApplication() {
	}

	public static MainApplication getInstance() {
		return instance;
	}
	
	/**
	 * Increments under the instance lock; the tracker is notified only once a releaseRef has
	 * created one.
	 */
	public final void acquireRef() {
		synchronized (this) {
			refCount++;
		}
		if (this.tracker != null) {
			this.tracker.onAcquire();
		}
	}
	
	public final void releaseRef() {
		// Notify the previous tracker before replacing it
		if (this.tracker != null) {
			this.tracker.onRelease();
		}
		this.tracker = new RefWatcher(this);
		synchronized (this) {
			refCount--;
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("DaTuner::MainApplication", "onConfigurationChanged entered");
        super.onConfigurationChanged(newConfig);
        Log.d("DaTuner::MainApplication", "onConfigurationChanged exited");
    }

  @Override
  public void onCreate() {
		// Set before AppServices is initialised, so code run from that init can already reach
		// getInstance.
		instance = this;
	    AppServices.getInstance().init(getApplicationContext());
		super.onCreate();
  }


  @Override
  public void onTerminate() {
		super.onTerminate();
		instance = null;
  }
}

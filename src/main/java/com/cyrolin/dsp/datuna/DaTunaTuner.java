/*
 * Hosts the tuner screen and owns the DSP Engine for the activity's lifetime. onCreate builds and
 * prepares the engine, reads the pro flag, picks the title mode, inflates the layout, creates the
 * app_state signal and subscribes to app_config index 8, which onSignal answers by starting a
 * ConfigSignalThread. Each lifecycle callback posts its own code to app_state: 2 start, 3 restart,
 * 4 resume, 5 pause, 6 stop, 7 destroy. onResume creates and starts the analysis threads that
 * onPause stops and may show a what's-new dialog, while the menus open settings, reference
 * listening and instrument pickers or toggle engine settings.
 */
package com.cyrolin.dsp.datuna;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.cyrolin.dsp.core.Engine;
import com.cyrolin.dsp.core.EngineSetup;
import com.cyrolin.dsp.core.ModuleRegistry;
import com.cyrolin.dsp.core.ReferenceListener;
import com.cyrolin.dsp.core.Reporter;
import com.cyrolin.dsp.core.Signal;
import com.cyrolin.dsp.core.SignalKey;
import com.cyrolin.dsp.core.SignalListener;
import com.cyrolin.dsp.dspnative.NativeMethods;

public class DaTunaTuner extends Activity implements SignalListener {

	private Context appContext = null;
	private Signal appState = null;
	private DaTunaViewSurface tunerView = null;
	private AnalysisThreads analysisThreads = null;
	Engine engine;
	private Analyzer analyzer;
	private AuxTask auxTask = null;
	boolean proUnlocked = false;
	
	// Record of the last tuner instance.
	private static DaTunaTuner instance = null;
	/**
	 * Returns the most recently constructed activity, or null once any instance's onDestroy has
	 * run.
	 */
	public static DaTunaTuner getInstance() {
		return instance;
	}
	
	/**
	 * True when the release string has none of the listed early prefixes and SDK_INT is at least
	 * 11; any exception while reading the build fields counts as a newer platform.
	 */
	public static boolean isHoneycombOrLater() {
	    boolean result;
	    try {
	        result =
	            Build.VERSION.RELEASE.startsWith("1.0") == false &&
	            Build.VERSION.RELEASE.startsWith("1.1") == false &&
	            Build.VERSION.RELEASE.startsWith("1.5") == false &&
	            Build.VERSION.SDK_INT >= 11;
	    } catch (Exception e) {
	        result = true;
	    }
	    return result;
	}	
	
	private boolean openPreferences()
	{
		Intent intent = new Intent();
		String className = "MyPreferencesActivity";
		String packageName = "com.cyrolin.dsp.datuna";
		// setClass replaces the component that setClassName set, so the MyPreferencesActivity
		// class decides the target; request code 0 leads back to onActivityResult.
		intent.setClassName(packageName, className);
		intent.setClass(appContext, MyPreferencesActivity.class);
		try {
			startActivityForResult(intent, 0);
		} catch (Throwable t) {
			Reporter.logException(getClass().getName(), "Could not start intent!"
        			+ "  Throwable = " + t
        			+ " Intent = " + intent, t);
		}
		return true;		
	}
	
	public DaTunaTuner(){
		super();
		instance = this;
	}

	static void runUiTask(DaTunaTuner tuner) {
		tuner.runOnUiThread(new TunerUiTask(tuner));
	}

	// Shows the types of the chosen instrument
	static void showTypePicker(DaTunaTuner tuner, String[] instruments, int instrument) {
		String[] types = InstrumentLibrary.getInstance().getTypes(instrument);
		AlertDialog.Builder builder = new AlertDialog.Builder(tuner);
		builder.setTitle("Pick a type");
		// Each picker hands its arrays and chosen indexes to the next listener, so instrument,
		// type and tuning are chosen in three successive dialogs.
		builder.setItems(types, new TypeClickListener(tuner, instruments, types, instrument));
		builder.create().show();
	}

	// Shows the tunings of the chosen instrument type
	static void showTuningPicker(DaTunaTuner tuner, String[] instruments, String[] types, int instrument, int type) {
		String[] tunings = InstrumentLibrary.getInstance().getTunings(instrument, type);
		AlertDialog.Builder builder = new AlertDialog.Builder(tuner);
		builder.setTitle("Pick a tuning");
		builder.setItems(tunings, new TuningClickListener(tuner, instruments, instrument, types, type, tunings));
		builder.create().show();
	}
	
	// o -- the observable that is notifying us (engine)
	// signal -- the signal that is delivered
	@Override
	public final void onSignal(Engine o, Signal signal) {
		String streamName = signal.getStreamName();
		
		if (streamName.equals("app_config"))
		{
			// Only index 8, the key subscribed in onCreate, is handled; every nonzero value starts
			// another ConfigSignalThread.
			switch (signal.index)
			{
			case 8:
				int engineAppState = signal.value.getInt();
				if (engineAppState != 0)
				{
                    new ConfigSignalThread(this).start();
				}
				break;
			default:
				break;
			}
		}
	}
		
	public final Engine getEngine() {
		return engine;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// Settings may return REF_LISTEN to start listening for a reference pitch, the
				// same action as context item 1.
				boolean refListen = data.getBooleanExtra("REF_LISTEN", false);
				if (refListen) {
					ReferenceListener.forAnalyzer(analyzer).listen(engine);
				}				
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean retVal = true;
		int menuID = menuItem.getItemId();
		SignalKey o = new SignalKey("app_config", 11);
		// Ids 0 to 2 run actions; every higher id flips an app_config integer between 0 and 1. The
		// index is 9 plus (id - 3), except id 7 which maps to 5, so the show and hide items 3, 4
		// and 5 built in onCreateContextMenu reach indexes 9, 10 and 11; id 4 with index 10 at 1
		// sets it to 0.
		if (menuID <= 2) {	
			switch (menuID) {
			case 0:
				openPreferences();
				break;
			case 1:
				ReferenceListener.forAnalyzer(analyzer).listen(engine);
				break;
			case 2:
				String[] instrumentNameArray = InstrumentLibrary.getInstance().getInstrumentNames();
				
				// Two slots more than there are instruments: None at 0, instrument i at i + 1 and
				// the more-instruments entry last, so a click position is one above the instrument
				// index except at both ends.
				String[] pickerChoices = new String[instrumentNameArray.length + 2];
				pickerChoices[0] = "None";
				for (int i = 0; i < instrumentNameArray.length; i++) {
					pickerChoices[i + 1] = instrumentNameArray[i];
				}
				pickerChoices[instrumentNameArray.length + 1] = getString(R.string.more_instruments);
				
				AlertDialog.Builder instrumentPickerBuilder = new AlertDialog.Builder(this);
				instrumentPickerBuilder.setTitle("Pick an instrument");
				instrumentPickerBuilder.setItems(pickerChoices, new InstrumentClickListener(this, instrumentNameArray));
				AlertDialog instrumentPicker = instrumentPickerBuilder.create();
				instrumentPicker.show();
				break;
			default:
				break;
			}
		}
		else {
			if (menuID == 7) {
				o.index = 5;
			}
			else {
				o.index = 9 + (menuID - 3);
			}
			boolean currentSetting = engine.getInt(o) != 0;
			int newSetting = currentSetting ? 0 : 1;
			engine.setInt(o, newSetting);
		}
		return retVal;
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Reporter.attach(this);

		appContext = getApplicationContext();

        // Create the engine
        engine = new Engine();
        // The engine stays disabled through setup; onResume enables it only for one reset and
        // update pass.
        engine.setEnabled(false);

        SessionHooks.begin(this, engine);

        // set DSP library's application context
        NativeMethods.setContext(this);

        // prepare the DSP library
        EngineSetup.init(engine);
        ModuleRegistry.init();
        DspModules.init(engine);
        InstrumentLibrary.load(engine);
        // Failures while registering modules or attaching the instrument library are ignored, so
        // startup continues with whatever completed.
        try {
            ModuleRegistry.register(engine);
        } catch (Exception e) {
        }
		
        try {
            InstrumentLibrary.getInstance().attach(engine);
        } catch (Exception e) {
        }

		// Create the analyzer
		analyzer = new Analyzer(engine);

		// Check for pro activation
		SignalKey activationReq = new SignalKey(
				"app_config", 
				18);
		// A nonzero app_config index 18 marks the pro build as unlocked; it decides the title
		// handling here and whether the options menu is filled.
		proUnlocked = engine.getInt(activationReq) != 0;
        
		if (!proUnlocked) {
	        try {
	            // requestWindowFeature must run before setContentView, so the title choice happens
	            // here; a lite build on a newer platform keeps its action bar labelled Lite,
	            // otherwise the title is removed.
	            if (isHoneycombOrLater())
	            {
	                // Title bar goes here
		            ActionBar actionBar = getActionBar();
		            if (actionBar != null)
		            {
		            	actionBar.setTitle("Lite");
		            }
	            }
	            else
	            {
	                requestWindowFeature(Window.FEATURE_NO_TITLE);
	            }
	        } catch (Exception e) {
	            // ActionBar requires API >= 11
	        }
		} else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        
        SignalKey analParams = new SignalKey();
        engine.readParams("freq_anal_config", analParams);
        
        try {
			setContentView(R.layout.mainapp_layout);
		} catch (Exception e) {
		}
        
       // The cast relies on the layout holding a DaTunaViewSurface with this id; long presses on
       // it open the menu from onCreateContextMenu.
       tunerView = (DaTunaViewSurface)findViewById(R.id.datuna);
       registerForContextMenu(tunerView);
       InstrumentLibrary.getInstance().setListener(new InstrumentListener(this));
       
       // Creates index 0 of app_state with an initial value of 1.0; the lifecycle callbacks post
       // their state codes to it.
       engine.createSignal("app_state", 0, 1.0);
       
       appState = engine.getSignal("app_state", 0);
       appState.activate();
       
       SignalKey menuRequest = new SignalKey("app_config", 8);
       engine.addListener(menuRequest, this);

    }
	
	@Override
	public void onCreateContextMenu (
			ContextMenu menu, 
			View v, 
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Long press options");
		SignalKey o = new SignalKey("app_config", 9);
		menu.add(0, 0, 0, R.string.settings);
		menu.add(0, 1, 1, R.string.set_a4_reference_by_listening);
		menu.add(0, 2, 2, R.string.choose_instrument);
		String[] frequencyUnits = {
				getString(R.string.frequency_in_hz),
				getString(R.string.signal_strength),
				getString(R.string.pitch_pipe_and_lock),
				getString(R.string.error_in_cents),
				getString(R.string.strobe_tuner)
		};
		// Builds items 3 to 5 from app_config indexes 9 to 11, titled hide when the value is
		// nonzero and show otherwise, followed by the matching label.
		for (byte i = 0; i <= 2; i++) {
			o.index = (byte)(i + 9);
			boolean currentSetting = engine.getInt(o) != 0;
			String title = (currentSetting ? getString(R.string.hide_) : getString(R.string.show_)) + frequencyUnits[i];
			menu.add(0, 3 + i, 3 + i, title);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		
		// The menu is filled only for the lite build or pre-Honeycomb platforms; returning false
		// otherwise means no options menu appears.
		if (!proUnlocked || !isHoneycombOrLater())
		{		
			menu.add(0, 1, 1, R.string.settings).setTitle(R.string.settings);
	        menu.add(0, 2, 2, R.string.bug_reports_feature_requests).setTitle(R.string.bug_reports_feature_requests);
			menu.add(0, 3, 3, R.string.menu_help).setTitle(R.string.menu_help);		
			menu.add(0, 4, 4, R.string.upgrade_to_pro).setTitle("Buy DaTuner Pro");
			result = super.onCreateOptionsMenu(menu);
		}
		
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Posts the destroy code while appState is still set; the engine is destroyed only after
		// the view and analyzer using it are released.
		appState.post(7);
		appContext = null;
		appState = null;
		tunerView.release();
		tunerView = null;
		if (auxTask != null) {
			auxTask = null;
		}
		if (analysisThreads != null)
		{
			analysisThreads = null;
		}
		if (analyzer != null) {
			analyzer.release();
		}
		engine.destroy();
		Reporter.detach(this);
		instance = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only items 2 and 3 report the selection as handled; items 1 and 4 still act but return
		// false.
		boolean result = false;
		switch (item.getItemId())
		{
		case 1:
			openPreferences();
			break;
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Report bugs or request features?")
			       .setPositiveButton(R.string.ok, new ReportBugListener(this))
			       .setNegativeButton(R.string.cancel, new ReportCancelListener(this));
			AlertDialog dialog = builder.create();
			dialog.show();
			result = true;
			break;
		case 3:
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
			
			StringBuffer buffer = new StringBuffer("");
			buffer.append(getResources().getString(R.string.about_intro_free));
			
			helpBuilder.setTitle(R.string.about_title_free);
			helpBuilder.setMessage(buffer
					.append(getResources().getString(R.string.about_body_overview))
					.append(getResources().getString(R.string.about_body_sensitivity))
					.append(getResources().getString(R.string.about_body_lockbar))
					.append(getResources().getString(R.string.about_body_reference_frequency))
					.append(getResources().getString(R.string.about_body_configmenu))
					);
			
			helpBuilder.setPositiveButton(R.string.buy_button, new BuyListener(this));
			helpBuilder.setNeutralButton(R.string.more_help_online, new MoreHelpListener(this));
			helpBuilder.setNegativeButton(R.string.quit_button, new QuitListener(this));
			AlertDialog helpDialog = helpBuilder.create();
			helpDialog.show();
			result = true;
			break;
		case 4:
			try {
				// Opens the store listing for the paid build; a failure, such as no app handling
				// the intent, is ignored.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://market.android.com/search?q=pname:com.example.dsp.datuner_donate"));
				startActivityForResult(intent, 0);
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		
		return result;		
	}
	
	@Override
	protected void onPause() {
        
    	// stop threads
    	analysisThreads.stop();
    	// The stopped threads are dropped so onResume builds a fresh set; the pause code is posted
    	// and the session hooks closed before the superclass call.
    	analysisThreads = null;
        appState.post(5);
		SessionHooks.end(this, engine);
    	super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
        appState.post(3);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        this.engine.resume();
		SessionHooks.begin(this, this.engine);

        // restart the analysis threads
        analysisThreads = new AnalysisThreads(this.engine);
        tunerView.setAnalysisThreads(this.engine, analysisThreads, auxTask);	
        appState.post(4);
        
        // Enabling the engine only around reset and update runs one pass with fresh state, then
        // leaves it disabled as onCreate did.
        this.engine.setEnabled(true);
        this.engine.reset();
        this.engine.update();
        this.engine.setEnabled(false); 
        
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // versionName must parse as a number; if not, the handler at the end of this block
            // skips both ResumeTask and the dialog.
            float currentVersion = (float)Double.parseDouble(version);
    		SignalKey lastRunSig = new SignalKey("lastrun", 0);
    		float lastVersion = (float)this.engine.getDouble(lastRunSig);
    		// An upgrade is a positive current version more than 0.0001 above the stored one; the
    		// tolerance absorbs float rounding, so an equal or lower version runs ResumeTask
    		// instead of the dialog.
    		boolean isUpgrade = currentVersion > 0 && !(currentVersion - lastVersion <= 0.0001) ? true : false;
    		if (!isUpgrade) {
    	        runOnUiThread(new ResumeTask(this));
    		} else {
    	    	StringBuffer buffer = new StringBuffer("");

    			// The new version is stored before the dialog is built, so the notes appear once
    			// per upgrade even if showing fails.
    			this.engine.setFloat(lastRunSig, currentVersion);
    			// upgrading from 3.60 - 3.67: move desired_fs_in off 0
    			if (lastVersion <= 3.679f && lastVersion >= 3.599f) {
    			    // For a stored version in this band, a desired_fs_in index 1 value of 0 is
    			    // moved to 2.
    			    Signal fsSignal = this.engine.getSignal("desired_fs_in", 1);
    			    if (fsSignal != null && fsSignal.value.getInt() == 0) {
    			        fsSignal.post(2);
    			    }
    			}
    			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        		dialogBuilder.setTitle(R.string.what_s_new_title);
        		buffer.append(getString(R.string.whats_new_intro_free));
				buffer.append(getString(R.string.whats_new_language));
				// The counter caps the older entries: the two entries after the first always count
				// it down and the rest are added only while it stays positive. From a very old
				// version it goes 4, 3, 2, 1, 0, so five entries show; a stored version above
				// every threshold sets 5 but adds no entries, leaving only the intro and language
				// text.
				int nUpdatesToShow = 4;
    			if (lastVersion <= 3.719f) {
				    buffer.append("\n\n==WHAT'S NEW IN 3.72==\n (3/4/2016)\n-[Pro] Use list for temperaments selection, replacing the big knob.\n-Bug fixes.");
				} else {
				    nUpdatesToShow = 5;
				}
    			if (lastVersion <= 3.709f) {
                    buffer.append("\n\n==WHAT'S NEW IN 3.71==\n (13/2/2016)\n-Added a view of the noise floor level to assist in adjusting the trigger point manually (should have been in 3.70 but somehow got lost!)");
                    --nUpdatesToShow;
                }
				if (lastVersion <= 3.699f) {
					buffer.append("\n\n==WHAT'S NEW IN 3.70==\n (10/2/2016)\n-Switched Werckmeister I and III Temperaments in pro version.\n");            
					--nUpdatesToShow;
				}
				if (nUpdatesToShow > 0 && lastVersion <= 3.689f) {
					buffer.append("\n\n==WHAT'S NEW IN 3.69==\n (27/1/2016)\n-Screen and assets backgrounds set to BLACK\n-Use graphics acceleration where available\n-Handle screen rotation from settings activity to prevent losing the settings screen");
					--nUpdatesToShow;
				}
				if (nUpdatesToShow > 0 && lastVersion <= 3.679f) {
					buffer.append("\n\n==WHAT'S NEW IN 3.68==\n (27/7/2015)\n-Small bug fix to default microphone source for recently updated versions.");
					--nUpdatesToShow;
				}
				if (nUpdatesToShow > 0 && lastVersion <= 3.669f) {
					buffer.append("\n\n==WHAT'S NEW IN 3.67==\n (20/7/2015)\n-Restored default settings for HPF and microphone input source, since they seem to support more users.\n-Increased max CPU % target for higher refresh rate on older phones.");
					--nUpdatesToShow;
				}
				if (nUpdatesToShow > 0 && lastVersion <= 3.659f) {
					buffer.append("\n\n==WHAT'S NEW IN 3.66==\n (17/7/2015)\n-[Pro]Pitch pipe fixes.\n-Started flattening the UI.");            
					--nUpdatesToShow;
				}
				if (nUpdatesToShow > 0 && lastVersion <= 3.639f) {
					buffer.append("\n\n==WHAT'S NEW IN 3.64==\n (15/7/2015)\n"
							+ "-      Still trying to kill those 1-stars!  I can use your help!\n"
							+ "-      BASS Update:  Extended the range and accuracy all the way past A0 (27.5Hz). You need to adjust the HPF to get there, though!\n"
							+ "-      Play Update: Added a workaround for when updates fail on ICS, JellyBean, KitKat.  It's not my fault!\n"
							+ "-      Audio Update: Fix microphone sampling on some hardware\n-[Pro] Strobe Update: Strobe Tuner is ON by default on Pro.");
				}
				
				if (Build.VERSION.SDK_INT < 11)
				{
					dialogBuilder.setInverseBackgroundForced(true);
				}
        		dialogBuilder.setMessage(buffer.toString());
        		dialogBuilder.setPositiveButton(R.string.ok, new WhatsNewOkListener(this));
        		dialogBuilder.setOnCancelListener(new WhatsNewCancelListener(this));
        		dialogBuilder.create();
        		// Failures while showing the dialog are logged instead of ending onResume.
        		try {
            		dialogBuilder.show();    			
        		} catch (Throwable t) {
        			Reporter.logException("", "", t);
        		}
    		}
        } catch (Exception e) {
    	}
        
        try {
	        // When the launch check is due, a nonzero app_config index 7 marks it done; otherwise
	        // LaunchCheckTask runs here on the calling thread, since run() is called directly.
	        if (LaunchCheck.getInstance().isDue()) {
	            SignalKey o = new SignalKey("app_config", 7);
	            int retval = engine.getInt(o);
	            if (retval != 0) {	            
	                LaunchCheck.getInstance().markDone();
	            } else {
	                new LaunchCheckTask(engine, this).run();
	            }
	        }
        } catch (Exception e) {
        }

        // The threads start last; exceptions inside the try blocks above are caught, so they don't
        // prevent this.
        analysisThreads.start();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
    	// Posts the start code and tells the application object the tuner started; onStop mirrors
    	// this with code 6.
    	appState.post(2);
        MainApplication.getInstance().onTunerStart();
	}	
	@Override
	protected void onStop() {
		super.onStop();
		
    	appState.post(6);
        MainApplication.getInstance().onTunerStop();
	}
	
}

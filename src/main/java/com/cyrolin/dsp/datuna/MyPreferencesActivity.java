/*
 * Preference screen that copies engine parameters into SharedPreferences and back. On resume it
 * loads saved engine settings and clears every key named in knobParams. It then writes the
 * engine's current values under those keys, inflates the preference XML and attaches click
 * handlers, and disables entries whose flags lack bit 0. On pause it reads the same keys back into
 * the engine and saves the engine through SettingsStore. Knob dialogs return through
 * onActivityResult, which writes the chosen value to the selected target and refreshes that one
 * preference.
 */
package com.cyrolin.dsp.datuna;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.cyrolin.dsp.core.Diagnostics;
import com.cyrolin.dsp.core.Engine;

////////////////////////////////////////////////////////////////////////
/**
 * Preferences activity class for the app.
 */
public class MyPreferencesActivity
        extends PreferenceActivity {

    /**
     * Copies one engine value into the prefs according to param.type. Type 0 is an int stored as a
     * string. Type 1 is a double stored as a string. Type 2 stores a
     * boolean that is true when the int is non-zero. Other types write nothing. On failure the
     * error is logged and the entry is left unset.
     */
    private static void storeParam(Engine engine,
                                   SharedPreferences.Editor editor, KnobParam param) {
        // The same three type codes are read back in onPause, so both switches must stay in step.
        switch (param.type) {
            case 0:
                try {
                    int iparam = engine.getInt(param.key);
                    editor.putString(param.prefKey, Integer.toString(iparam));
                } catch (Exception e) {
                    Diagnostics.logError("", "Could not convert INTEGER param " + param.prefKey + " to GUI config.", e);
                }
                break;

            case 1:
                try {
                    double dparam = engine.getDouble(param.key);
                    editor.putString(param.prefKey, Double.toString(dparam));
                } catch (Exception e) {
                    Diagnostics.logError("", "Could not convert INTEGER param " + param.prefKey + " to GUI config.", e);
                }
                break;

            case 2:
                try {
                    boolean bparam = engine.getInt(param.key)!= 0;
                    editor.putBoolean(param.prefKey, bparam);
                } catch (Exception e) {
                    Diagnostics.logError("", "Could not convert INTEGER param " + param.prefKey + " to GUI config.", e);
                }
                break;

        }

    }

    /** The engine for this app */
    private Engine engine;

    /**
     * Each row gives the engine parameter name and index, the preference key, the value type (0
     * int, 1 double, 2 boolean), a flags word and an optional knob. onResume uses only bit 0 of
     * the flags: 7 or 15 keep the entry active, while 2, 6 or 10 disable it. An active row with a
     * knob gets a KnobClickListener that receives the row's index.
     */
    static final KnobParam[] knobParams = {
            new KnobParam("ref_freq", (byte)0, "GKEY_REFERENCE_FREQ", 1, 7, new RefFreqKnob()),
            new KnobParam("note_res_ms", (byte)0, "GKEY_AVERAGING_TIME", 1, 7, new AveragingTimeKnob()),
            new KnobParam("note_res_ms", (byte)4, "GKEY_SIGINTERP_MIN_STRENGTH_PERCENT", 0, 7, new MinStrengthKnob()),
            new KnobParam("note_res_ms", (byte)5, "GKEY_SIGINTERP_MIN_AVERAGED_NOTE_MS", 0, 7, new MinAveragedNoteKnob()),
            new KnobParam("note_res_ms", (byte)2, "GKEY_SIGINTERP_SELECTIVITY_CENTS", 0, 7, new SelectivityKnob()),
            new KnobParam("sens_settings", (byte)3, "GKEY_SENSITIVITY_AUTO_ENABLED", 0, 7),
            new KnobParam("sens_settings", (byte)4, "GKEY_SENSITIVITY_AUTO_THRESH", 1, 7, new AutoThreshKnob()),
            new KnobParam("sens_settings", (byte)6, "GKEY_SENSITIVITY_HYSTERESIS_DB", 1, 7, new HysteresisKnob()),
            new KnobParam("freq_anal_config", (byte)0, "GKEY_MIN_DETECT_FREQ", 1, 7, new MinDetectFreqKnob()),
            new KnobParam("sens_settings", (byte)0, "GKEY_SENSITIVITY_THRESH", 1, 7, new SensitivityThreshKnob()),
            new KnobParam("sens_settings", (byte)7, "GKEY_SENSITIVITY_USE_FFT_TRIGGER", 0, 7),
            new KnobParam("ref_freq", (byte)1, "GKEY_TRANSPOSE", 0, 2),
            new KnobParam("desired_fs_in", (byte)0, "GKEY_INPUT_FS", 0, 7),
            new KnobParam("desired_fs_in", (byte)1, "GKEY_INPUT_FS_SOURCE", 0, 7),
            new KnobParam("desired_fs_out", (byte)0, "GKEY_OUTPUT_FS", 0, 6),
            new KnobParam("app_config", (byte)8, "GKEY_RESET_TO_DEFAULTS", 2, 7),
            new KnobParam("app_config", (byte)1, "GKEY_ON_TARGET_CENTS", 1, 7, new OnTargetCentsKnob()),
            new KnobParam("app_config", (byte)0, "GKEY_DEFAULT_NOTE_TBL", 0, 2),
            new KnobParam("app_config", (byte)2, "GKEY_OCTAVE_OFFSET", 0, 7),
            new KnobParam("app_config", (byte)16, "GKEY_COLOUR_INTUNE", 0, 15),
            new KnobParam("app_config", (byte)4, "GKEY_COLOUR_FLAT", 0, 15),
            new KnobParam("app_config", (byte)3, "GKEY_COLOUR_SHARP", 0, 15),
            new KnobParam("app_config", (byte)18, "GKEY_HIDE_ACTION_BAR", 2, 7),
            new KnobParam("app_config", (byte)5, "GKEY_SHOW_STROBE_TUNER", 2, 2),
            new KnobParam("app_config", (byte)6, "GKEY_STROBE_TUNER_TYPE", 0, 6),
            new KnobParam("app_config", (byte)17, "GKEY_STROBE_TUNER_SHAPE", 0, 6),
            new KnobParam("app_config", (byte)14, "GKEY_SCREEN_REFRESH_HZ", 1, 7, new RefreshRateKnob()),
            new KnobParam("temperament", (byte)0, "GKEY_TEMPERAMENT", 0, 10),
            new KnobParam("pitch_pipe_cfg", (byte)2, "GKEY_PITCHPIPE_NUM_HARMONICS", 0, 6),
            new KnobParam("pitch_pipe_cfg", (byte)0, "GKEY_PITCHPIPE_MINFREQ", 1, 6, new PitchPipeMinFreqKnob()),
    };

    // Current knob state
    KnobState knobState = new KnobState();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // The returned "rval" extra defaults to the target's current value, so a result
            // without it writes the same value back.
            knobState.value = data.getDoubleExtra("rval", knobState.target.value.getDouble());
            knobState.target.setDouble(knobState.value);
            // Save the new value to the prefs.
            if (knobState.param != null) {
                try {
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor pmEditor = sharedPreferences.edit();
                    // The key is removed first so that, if storeParam fails to convert, the entry
                    // ends up absent rather than keeping its old text.
                    if (sharedPreferences.contains(knobState.param.prefKey)) {
                        pmEditor.remove(knobState.param.prefKey);
                    }
                    // storeParam reads the value from the engine, not from knobState.value.
                    storeParam(engine, pmEditor, knobState.param);
                    pmEditor.commit();
                } catch (Exception e) {}
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Diagnostics.register(this);
        // OK is set up front, so it is already the result if the activity ends before onDestroy
        // sets it again.
        setResult(RESULT_OK);
        // Each activity instance gets its own Engine; onResume fills it from SettingsStore before
        // anything reads it.
        engine = new Engine();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Diagnostics.unregister(this);
        try {

            setResult(RESULT_OK);
            this.finish();
        } catch (Exception e) {
            Diagnostics.logError(getClass().getName(), "Exception caught while setting result", e);
        }
    }

    @Override
    protected void onPause() {
        SharedPreferences sharedPreferences = null;
        Engine engine = this.engine;

        // Copies every knobParams entry from the preferences into the engine, using the same type
        // codes as storeParam. A missing string reads as "0" and a missing boolean as false, so
        // such an engine value becomes 0. A parse error, such as "abc" for an int, is swallowed
        // and leaves that engine value unchanged.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Store settings to the engine.
        for (int i = 0; i < MyPreferencesActivity.knobParams.length; i++) {
            switch (MyPreferencesActivity.knobParams[i].type) {
                case 0:
                    try {
                        int iparam = Integer.parseInt(sharedPreferences.getString(MyPreferencesActivity.knobParams[i].prefKey, "0"));
                        engine.setInt(MyPreferencesActivity.knobParams[i].key, iparam);
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                    try {
                        double dparam = Double.parseDouble(sharedPreferences.getString(MyPreferencesActivity.knobParams[i].prefKey, "0"));
                        engine.setDouble(MyPreferencesActivity.knobParams[i].key, dparam);
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    try {
                        boolean bparam = sharedPreferences.getBoolean(MyPreferencesActivity.knobParams[i].prefKey, false);
                        engine.setInt(MyPreferencesActivity.knobParams[i].key, bparam ? 1 : 0);
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        // Saved after the copy loop, so the stored settings include the edits made on this screen.
        SettingsStore.save(this, this.engine);
        super.onPause();
    }

    @Override
    protected void onResume() {
        boolean goodsofar = true;
        SharedPreferences sharedPreferences;

        // Engine values come from SettingsStore first, so the preferences written below reflect
        // the last saved state.
        SettingsStore.load(this, this.engine);
        Engine engine = this.engine;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // goodsofar gates each later step. Once a step fails or throws, every following step is
        // skipped, but super.onResume still runs.
        goodsofar = (sharedPreferences != null);

        // First erase all the existing GUI preferences.
        if (goodsofar)
        {
            try {
                SharedPreferences.Editor pmEditor = sharedPreferences.edit();
                goodsofar = (pmEditor != null);
                if (goodsofar)
                {
                    // Clear out all our params from prefs.
                    for (knobState.currentIndex = 0;
                         knobState.currentIndex < knobParams.length;
                         knobState.currentIndex++) {
                        // Removing every known key first means nothing stale survives if
                        // storeParam later leaves an entry unset.
                        pmEditor.remove(knobParams[knobState.currentIndex].prefKey);
                    }
                    pmEditor.commit();
                }
            } catch (Exception e) {
                goodsofar = false;
                Diagnostics.logError("", "Could not Clear gui config params.", e);
            }

        }

        // Copy parameter values from engine to GUI.
        if (goodsofar) {
            try {
                SharedPreferences.Editor pmEditor = sharedPreferences.edit();
                goodsofar = (pmEditor != null);
                if (goodsofar)
                    // Start with current settings.
                {
                    for (knobState.currentIndex = 0;
                         knobState.currentIndex < knobParams.length;
                         knobState.currentIndex++) {
                        // Initialise the GUI parameter with the engine's value.
                        storeParam(engine, pmEditor, knobParams[knobState.currentIndex]);
                    }
                    pmEditor.commit();
                }
            } catch (Exception e) {
                goodsofar = false;
                Diagnostics.logError("", "Could not copy params to GUI config.", e);
            }
        }


        // Load GUI parameter XML file into the Editor.
        if (goodsofar) {
            try {
                // Inflated only after the commit, so each preference picks up the value just
                // written when it joins the screen. Existing entries are removed first so that
                // resuming again does not add them twice.
                if (getPreferenceScreen() != null) {
                    getPreferenceScreen().removeAll();
                }
                addPreferencesFromResource(R.xml.preferences);
            } catch (Exception e) {
                goodsofar = false;
                Diagnostics.logError("", "Could not load R.xml.preferences file!", e);
            }
        }

        if (goodsofar) {
            try {
                // Set click handlers
                Preference freqp = findPreference("GKEY_REFERENCE_FREQ_LISTEN");

                if (freqp != null) {
                    freqp.setOnPreferenceClickListener(new ListenRefFreqClickListener(this));
                }

                // Three passes attach colour pickers to the flat, in-tune and sharp entries, with
                // app_config indices 4, 16 and 3; these are the indices the view's onEvent maps to
                // those colours.
                for (int i = 0; i < 3; i++) {
                    int colorTableIndex = 0;
                    String colorTableKey = "";
                    String colorTableName = "";
                    switch (i) {
                        case 0: {
                            colorTableKey = "GKEY_COLOUR_FLAT";
                            colorTableName = "FLAT";
                            colorTableIndex = 4;
                            break;
                        }
                        case 1: {
                            colorTableKey = "GKEY_COLOUR_INTUNE";
                            colorTableName = "IN-TUNE";
                            colorTableIndex = 16;
                            break;
                        }
                        case 2: {
                            colorTableKey = "GKEY_COLOUR_SHARP";
                            colorTableName = "SHARP";
                            colorTableIndex = 3;
                            break;
                        }

                    }
                    Preference freqp2 = findPreference(colorTableKey);
                    if (freqp2 != null) {
                        freqp2.setOnPreferenceClickListener(
                                new ColourClickListener(this, sharedPreferences,  colorTableKey,
                                        (byte)colorTableIndex, engine, colorTableName));
                    }
                }

                if (goodsofar) {
                    Preference temp = findPreference("GKEY_TEMPERAMENT");
                    if (temp != null) {
                        temp.setOnPreferenceClickListener(new TemperamentClickListener(this, sharedPreferences, engine));
                    }
                }

                // Set OnKnobClickedListener for every knob parameter.
                for (knobState.currentIndex = 0;
                     knobState.currentIndex < knobParams.length;
                     knobState.currentIndex++) {
                    // A clear bit 0 in flags leaves the entry visible but disabled and prefixes
                    // its title with "[ Pro ] "; flags 6 has bit 0 clear, flags 7 has it set.
                    if ((knobParams[knobState.currentIndex].flags & 1) == 0) {
                        Preference def = findPreference(knobParams[knobState.currentIndex].prefKey);
                        if (def != null) {
                            def.setShouldDisableView(true);
                            def.setEnabled(false);
                            def.setTitle("[ Pro ] " + def.getTitle());
                        }
                    } else if (knobParams[knobState.currentIndex].knob != null) {
                        // Only an enabled row with a knob reaches here, and its listener is given
                        // the row index as it stands on this pass.
                        Preference def = findPreference(knobParams[knobState.currentIndex].prefKey);
                        if (def != null) {
                            def.setOnPreferenceClickListener(new KnobClickListener(this, knobState.currentIndex, engine, sharedPreferences));
                        }
                    }
                }
            } catch (Exception e) {
                goodsofar = false;
                // knobState.currentIndex serves as the loop variable so that this message names
                // the row that failed.
                Diagnostics.logError("", "Could not assign knobs to GUI parameters that need them.  mKnobParams.currentIndex = " + knobState.currentIndex, e);
            }

        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with releaseRef in onStop, so the application's count rises and falls with this
        // activity's visible lifetime.
        MainApplication.getInstance().acquireRef();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MainApplication.getInstance().releaseRef();
    }
}

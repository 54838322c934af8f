/*
 * Settings screen that keeps a DSP parameter store and the default SharedPreferences in step, and
 * attaches custom editors to some preferences. On resume, ParamSync fills the store, and
 * syncGuiConfig clears and rewrites every preference key listed in the params table from that
 * store. On the first resume it also inflates the preference XML, then wires the colour,
 * temperament and knob dialogs and disables entries whose flags do not pass the Pro filter. Each
 * dialog writes its result to both the preference and the store at once. On pause, loadParams
 * reads every preference back into the store before ParamSync saves it.
 */
package com.ralletix.dsp.datuner.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.ralletix.dsp.core.ErrorLog;
import com.ralletix.dsp.core.ParamStore;
import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.dialogs.ColourPickerDialog;
import com.ralletix.dsp.datuner.dialogs.KnobDialog;
import com.ralletix.dsp.datuner.settings.AppSettings;
import com.ralletix.dsp.datuner.settings.ParamSync;
import com.ralletix.dsp.datuner.tuning.Temperaments;
import com.ralletix.dsp.datuner.utils.AppCompatPreferenceActivity;
import com.ralletix.dsp.datuner.utils.Theme;
import com.cyrolin.dsp.datuna.R;

public class MyPreferencesActivity extends AppCompatPreferenceActivity {

    /**
     * Table that maps each store key, built from a section name and a byte id, to a preference
     * key, a value type (0 int, 1 float, 2 boolean) and a flag mask. Entries with a KnobSetup open
     * a KnobDialog when clicked; the others are handled by ordinary preference widgets or by the
     * dedicated listeners in syncGuiConfig. loadParams, syncGuiConfig and saveParam all walk this
     * array in order.
     */
    private static final ParamEntry[] params = {

            new ParamEntry("ref_freq", (byte) 0, "GKEY_REFERENCE_FREQ", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    // The value looked up here is the store's current range, so the knob opens at
                    // whatever the store holds at click time rather than the preference string.
                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        // Counts the range in tenths. For example, a range from 400 to 480 gives
                        // ceil(80 * 10) = 800 tenths; spread over 250 rotations that is ceil(800 /
                        // 250) = 4 steps per rotation.
                        double value_range = Math.ceil((kp.max - kp.min) * 10);
                        kp.rotations = 250;
                        kp.stepsPerRot = (int)Math.ceil(value_range / kp.rotations);
                        // Only this knob sets throttle; the others pass whatever throttle the
                        // shared KnobParams already holds, which starts at 1.0.
                        kp.throttle = 1.0;
                        kp.titleRes = R.string.cfg_ref_freq;
                        kp.stepType = 0;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_ref_freq;
                    }
                }
            }),

            new ParamEntry("note_res_ms", (byte) 0, "GKEY_AVERAGING_TIME", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        // The whole range is split over 10 rotations. For example, a range of 0 to
                        // 95 gives ceil(95 / 10) = ceil(9.5) = 10 steps per rotation. The division
                        // is in double, so the outer ceil rounds up any remainder.
                        kp.stepsPerRot = (int)Math.ceil(Math.ceil(kp.max - kp.min) / 10);
                        kp.rotations = 10;
                        kp.titleRes = R.string.cfg_averaging_time_ms;
                        kp.stepType = 0;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_averaging_time_in_ms;
                    }
                }
            }),

            new ParamEntry("note_res_ms", (byte) 4, "GKEY_SIGINTERP_MIN_STRENGTH_PERCENT", 0, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        // Two rotations cover the range. For example, a span of 0 to 99 gives
                        // ceil(99 / 2) = 50 steps per rotation. Type 1 here differs from the type
                        // 0 used by the knobs above.
                        kp.stepsPerRot = (int)Math.ceil(Math.ceil(kp.max - kp.min) / 2);
                        kp.rotations = 2;
                        kp.titleRes = R.string.cfg_siginterp_min_strength_percent;
                        kp.stepType = 0;
                        kp.type = 1;
                        kp.helpRes = R.string.cfghelp_siginterp_min_strength_percent;
                    }
                }
            }),

            new ParamEntry("note_res_ms", (byte) 5, "GKEY_SIGINTERP_MIN_AVERAGED_NOTE_MS", 0, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        kp.stepsPerRot = (int)Math.ceil(Math.ceil(kp.max - kp.min) / 2);
                        kp.rotations = 2;
                        kp.titleRes = R.string.cfg_siginterp_min_averaged_note_ms;
                        kp.stepType = 0;
                        kp.type = 1;
                        kp.helpRes = R.string.cfghelp_siginterp_min_averaged_note_ms;
                    }
                }
            }),

            new ParamEntry("note_res_ms", (byte) 2, "GKEY_SIGINTERP_SELECTIVITY_CENTS", 0, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        kp.stepsPerRot = (int)Math.ceil(Math.ceil(kp.max - kp.min) / 2);
                        kp.rotations = 2;
                        kp.titleRes = R.string.cfg_siginterp_selectivity_cents;
                        kp.stepType = 0;
                        kp.type = 1;
                        kp.helpRes = R.string.cfghelp_siginterp_selectivity_cents;
                    }
                }
            }),

            new ParamEntry("sens_settings", (byte) 3, "GKEY_SENSITIVITY_AUTO_ENABLED", 0, 7),

            new ParamEntry("sens_settings", (byte) 4, "GKEY_SENSITIVITY_AUTO_THRESH", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        kp.rotations = 1;
                        // One rotation with one step per whole unit of the range. For example, a
                        // span of -60 to 0 gives round(60) = 60 steps.
                        kp.stepsPerRot = (int)Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_auto_sensitivity;
                        kp.stepType = 0;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_auto_sensitivity;
                    }
                }
            }),

            new ParamEntry("sens_settings", (byte) 6, "GKEY_SENSITIVITY_HYSTERESIS_DB", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        kp.rotations = 1;
                        kp.stepsPerRot = (int)Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_threshold_hysteresis;
                        kp.stepType = 0;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_threshold_hysteresis;
                    }
                }
            }),

            new ParamEntry("freq_anal_config", (byte) 0, "GKEY_MIN_DETECT_FREQ", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        // Unlike the one-rotation knobs, each of the 10 rotations gets a full
                        // range's worth of steps. So the dial has ten times as many steps in total
                        // as there are whole units in the span.
                        kp.rotations = 10;
                        kp.stepsPerRot = (int)Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_min_detect_freq;
                        kp.stepType = 0;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_min_detect_freq;
                    }
                }
            }),

            new ParamEntry("sens_settings", (byte) 0, "GKEY_SENSITIVITY_THRESH", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        kp.rotations = 1;
                        kp.stepsPerRot = (int) Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_sensitivity_db;
                        kp.stepType = 0;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_sensitivity_db;
                    }
                }
            }),

            new ParamEntry("sens_settings", (byte) 7, "GKEY_SENSITIVITY_USE_FFT_TRIGGER", 0, 7),

            new ParamEntry("ref_freq", (byte) 1, "GKEY_TRANSPOSE", 0, 2),

            new ParamEntry("desired_fs_in", (byte) 0, "GKEY_INPUT_FS", 0, 7),

            new ParamEntry("desired_fs_in", (byte) 1, "GKEY_INPUT_FS_SOURCE", 0, 7),

            new ParamEntry("desired_fs_out", (byte) 0, "GKEY_OUTPUT_FS", 0, 6),

            new ParamEntry("app_config", (byte) 8, "GKEY_RESET_TO_DEFAULTS", 2, 7),

            new ParamEntry("app_config", (byte) 1, "GKEY_ON_TARGET_CENTS", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        // Multiplying by 10 and then dividing by 10 cancels out, so this equals
                        // ceil(max - min). For example, a span of 0.5 to 3 gives ceil(2.5) = 3
                        // steps per rotation, across 10 rotations.
                        kp.stepsPerRot = (int)Math.ceil(Math.ceil(kp.max - kp.min) * 10 / 10);
                        kp.rotations = 10;
                        kp.titleRes = R.string.cfg_in_tune_range_cents;
                        kp.stepType = 0;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_in_tune_range_cents;
                    }
                }
            }),

            new ParamEntry("app_config", (byte) 0, "GKEY_DEFAULT_NOTE_TBL", 0, 2),

            new ParamEntry("app_config", (byte) 2, "GKEY_OCTAVE_OFFSET", 0, 7),

            new ParamEntry("app_config", (byte) 16, "GKEY_COLOUR_INTUNE", 0, 15),

            new ParamEntry("app_config", (byte) 4, "GKEY_COLOUR_FLAT", 0, 15),

            new ParamEntry("app_config", (byte) 3, "GKEY_COLOUR_SHARP", 0, 15),

            new ParamEntry("app_config", (byte) 5, "GKEY_SHOW_STROBE_TUNER", 2, 6),

            new ParamEntry("app_config", (byte) 6, "GKEY_STROBE_TUNER_TYPE", 0, 6),

            new ParamEntry("app_config", (byte) 17, "GKEY_STROBE_TUNER_SHAPE", 0, 6),

            new ParamEntry("app_config", (byte) 14, "GKEY_SCREEN_REFRESH_HZ", 1, 7, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        // For example, a span of 10 to 60 gives ceil(50 / 3) = ceil(16.67) = 17
                        // steps per rotation over 3 rotations.
                        kp.stepsPerRot = (int)Math.ceil(Math.ceil(kp.max - kp.min) / 3);
                        kp.rotations = 3;
                        kp.titleRes = R.string.cfg_target_screen_refresh_rate;
                        kp.stepType = 0;
                        kp.type = 1;
                        kp.helpRes = R.string.cfghelp_target_screen_refresh_rate;
                    }
                }
            }),

            new ParamEntry("temperament", (byte) 0, "GKEY_TEMPERAMENT", 0, 10),

            new ParamEntry("pitch_pipe_cfg", (byte) 2, "GKEY_PITCHPIPE_NUM_HARMONICS", 0, 6),

            new ParamEntry("pitch_pipe_cfg", (byte) 0, "GKEY_PITCHPIPE_MINFREQ", 1, 6, new KnobSetup() {
                @Override
                protected void configure(ParamStore params, ParamEntry thisParam, KnobParams kp) {

                    kp.stored = params.getValue(thisParam.key);
                    kp.entry = thisParam;

                    if (kp.stored != null) {
                        kp.min = kp.stored.range.getMin();
                        kp.max = kp.stored.range.getMax();
                        kp.value = kp.stored.range.getValue();
                        // The * 4 / 4 cancels out, giving ceil(max - min) steps per rotation over
                        // 4 rotations. stepType 1 is set only here.
                        kp.stepsPerRot = (int)Math.ceil(Math.ceil(kp.max - kp.min) * 4 / 4);
                        kp.rotations = 4;
                        kp.titleRes = R.string.cfg_pitch_pipe_min_freq;
                        kp.stepType = 1;
                        kp.type = 0;
                        kp.helpRes = R.string.cfghelp_pitch_pipe_min_freq;
                    }
                }
            }),

    };

    /**
     * False until the first onResume, so only that first call runs a full sync that inflates the
     * preference XML.
     */
    private boolean resumed;

    /**
     * One instance is shared by every knob click, by the loop counter in syncGuiConfig and by
     * onActivityResult. Each configure call overwrites its fields in place rather than making a
     * new object.
     */
    KnobParams knobParams;
    private ParamStore paramStore;

    private Theme theme;
    private boolean touchDown;

    /**
     * Creates the shared KnobParams once, so the listeners built later in syncGuiConfig all
     * capture the same instance.
     */
    public MyPreferencesActivity() {
        super();
        knobParams = new KnobParams();
    }

    /**
     * The base configure does nothing. Each table entry overrides it to fill KnobParams from the
     * store's current range and to set the dialog's title, help text and step layout.
     */
    public abstract static class KnobSetup {
        protected void configure(ParamStore params, ParamEntry param, KnobParams kp) {}
    }

    /**
     * Immutable after construction. setup is null for entries that are not edited through a knob,
     * and flags is tested against GUI_PARAM_FILTER to decide whether the preference is enabled.
     */
    private static class ParamEntry {
        private ParamStore.ParamKey key;
        private String prefKey;
        private int valueType;
        private KnobSetup setup;
        private int flags;

        ParamEntry(String prefx, byte x, String key, int valueType, int flags) {
            this.key = new ParamStore.ParamKey(prefx, x);
            this.prefKey = key;
            this.valueType = valueType;
            this.setup = null;
            this.flags = flags;
        }

        ParamEntry(String prefx, byte x, String key, int valueType, int flags, KnobSetup setup) {
            this.key = new ParamStore.ParamKey(prefx, x);
            this.prefKey = key;
            this.valueType = valueType;
            this.setup = setup;
            this.flags = flags;
        }
    }

    /**
     * Copies every preference in the table into the store, converting each by its value type. Ints
     * and floats are kept in preferences as strings, so a missing key parses as "0" and a missing
     * boolean as false, both writing 0 to the store. A parse or type error, such as "abc" for an
     * int key, is logged and skipped; the loop continues and that store value is left unchanged.
     * Entries with an unknown value type are ignored.
     */
    public static void loadParams(ParamStore params, Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < MyPreferencesActivity.params.length; ++i) {

            switch (MyPreferencesActivity.params[i].valueType) {
                case 0: /* integer */
                    try {
                        String sval = preferences.getString(MyPreferencesActivity.params[i].prefKey, "0");
                        int ival = Integer.parseInt(sval);
                        params.setInt(MyPreferencesActivity.params[i].key, ival);
                    } catch (Exception ee) {
                        ErrorLog.log("", "Could not fetch the int key for " + MyPreferencesActivity.params[i].prefKey, ee);
                    }
                    break;
                case 1: /* float */
                    try {
                        String sval = preferences.getString(MyPreferencesActivity.params[i].prefKey, "0");
                        double dval = Double.parseDouble(sval);
                        params.setDouble(MyPreferencesActivity.params[i].key, dval);
                    } catch (Exception ee) {
                        ErrorLog.log("", "Could not fetch the float key for " + MyPreferencesActivity.params[i].prefKey, ee);
                    }
                    break;
                case 2: /* bool -> integer */
                    try {
                        boolean bval = preferences.getBoolean(MyPreferencesActivity.params[i].prefKey, false);
                        params.setInt(MyPreferencesActivity.params[i].key, (bval ? 1 : 0));
                    } catch (Exception ee) {
                        ErrorLog.log("", "Could not fetch the boolean key for " + MyPreferencesActivity.params[i].prefKey, ee);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inverse of loadParams for a single entry: reads the store by value type and writes the
     * preference in the form loadParams expects. Ints and floats become strings, and type 2
     * becomes a boolean that is true for any nonzero int. A failed read is logged and leaves the
     * key untouched in this editor. The caller must commit the editor.
     */
    private void saveParam(ParamStore params, SharedPreferences.Editor editor, ParamEntry entry) {

        switch (entry.valueType) {
            case 0: /* int */
                try {
                    int ival = params.getInt(entry.key);
                    editor.putString(entry.prefKey, Integer.toString(ival));
                } catch (Exception ee) {
                    ErrorLog.log("", "Could not convert INTEGER param " + entry.prefKey + " to GUI config.", ee);
                }
                break;
            case 1: /* float */
                try {
                    double dval = params.getDouble(entry.key);
                    // The double is formatted at full precision, so 440.1 is written as 440.1.
                    editor.putString(entry.prefKey, Double.toString(dval));
                } catch (Exception ee) {
                    ErrorLog.log("", "Could not convert INTEGER param " + entry.prefKey + " to GUI config.", ee);
                }
                break;
            case 2: /* bool */
                try {
                    int tmpval = params.getInt(entry.key);
                    boolean bval = (tmpval != 0);
                    editor.putBoolean(entry.prefKey, bval);
                } catch (Exception ee) {
                    ErrorLog.log("", "Could not convert INTEGER param " + entry.prefKey + " to GUI config.", ee);
                }
                break;
            default:
                break;
        }
    }

    private void applyThemeBackground() {
        getSupportActionBar().a(true);
        getSupportActionBar().a(new ColorDrawable(theme.actionBarColor));
    }

    /**
     * Status bar colouring needs API 21, so older devices keep the default status bar. The flag
     * must be set for setStatusBarColor to take effect.
     */
    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(theme.statusBarColor);
        }
    }

    /**
     * Guards showGoPro so that a burst of taps starts the upgrade screen only once per second.
     */
    private boolean goProShowing;

    private void showGoPro() {
        if (goProShowing) return;   // ignore repeated taps while the screen is being opened
        goProShowing = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goProShowing = false;   // allow it to be opened again after a second
            }
        }, 1000);
        startActivity(GoProActivity.newIntent(this, false, "settings"));
    }

    /**
     * Pushes the store into preferences and then, when ok, wires the click behaviour. Each stage
     * runs only if the stages before it succeeded, tracked through ok. fullSync must be true the
     * first time, since it is the only path that inflates the preference hierarchy that
     * findPreference searches. Later calls with false refresh values and enabled states on that
     * existing hierarchy.
     */
    public void syncGuiConfig(boolean fullSync, ParamStore params, Context context) {

        boolean ok = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences == null) {
            ok = false;
        }

        if (ok) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // All table keys are removed and committed before being rewritten. A key whose
                    // store value cannot be read ends up absent rather than keeping an old value.
                    // knobParams.index doubles as the loop counter so the error log can report it.
                    knobParams.index = 0;
                    while (knobParams.index < MyPreferencesActivity.params.length) {
                        editor.remove(MyPreferencesActivity.params[knobParams.index].prefKey);
                        knobParams.index += 1;
                    }
                    editor.commit();
                } else {
                    ok = false;
                }
            } catch (Exception ee) {
                ErrorLog.log("", "Could not Clear gui config params.", ee);
                ok = false;
            }
        }

        if (ok) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    knobParams.index = 0;
                    while (knobParams.index < MyPreferencesActivity.params.length) {
                        // Writes go through a second editor and commit. If one entry fails,
                        // saveParam logs it and the rest are still written.
                        saveParam(params, editor, MyPreferencesActivity.params[knobParams.index]);
                        knobParams.index += 1;
                    }
                    editor.commit();
                } else {
                    ok = false;
                }
            } catch (Exception ee) {
                ErrorLog.log("", "Could not copy params to GUI config.", ee);
                ok = false;
            }
        }

        if (ok && fullSync) {
            try {
                // addPreferencesFromResource adds to the current hierarchy, so calling it again on
                // a later resume would add every preference a second time.
                addPreferencesFromResource(R.xml.preferences);
            } catch (Exception ee) {
                ErrorLog.log("", "Could not load R.xml.preferences file!", ee);
                ok = false;
            }
        }

        if (ok) {
            try {

                // Bit mask compared with each entry's flags: non-Pro users pass only entries with
                // bit 0 set, and Pro users also pass those with bit 1 set.
                final int GUI_PARAM_FILTER = AppSettings.isPro() ? 3 : 1;

                /* Handle the extra configuration stuff for these keys here. */

                Preference preference;

                // special code for "Listen to reference"
                preference = findPreference("GKEY_REFERENCE_FREQ_LISTEN");
                if (preference != null) {
                    // Returns to the caller with a request to listen to the reference.
                    preference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                Intent intent = new Intent();
                                intent.putExtra("REF_LISTEN", true);
                                setResult(RESULT_OK, intent);
                                // The result set here replaces the plain RESULT_OK from onCreate,
                                // and finishing hands the REF_LISTEN extra back to the caller.
                                finish();
                            }
                            catch (Exception ee) {
                                ErrorLog.log(this.getClass().getName(), "Exception caught while setting result", ee);
                            }
                            return true;
                        }
                    });
                }

                // Same wiring for the three colour preferences. type is the store id in the
                // app_config section, and lab labels the picker title.
                for (int i = 0; i < 3; ++i) {
                    final String prefKey;
                    final int type;
                    final String lab;
                    switch (i) {
                        case 0:
                            prefKey = "GKEY_COLOUR_FLAT";
                            type = 4;
                            lab = "FLAT";
                            break;
                        case 1:
                            prefKey = "GKEY_COLOUR_INTUNE";
                            type = 16;
                            lab = "IN-TUNE";
                            break;
                        case 2:
                            prefKey = "GKEY_COLOUR_SHARP";
                            type = 3;
                            lab = "SHARP";
                            break;
                        default:
                            prefKey = "";
                            type = 0;
                            lab = "";
                            break;
                    }
                    preference = findPreference(prefKey);
                    if (preference != null) {
                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                try {
                                    // The colour is kept as a decimal string; a missing key gives
                                    // colour 0. The same value is passed as both the old and new
                                    // colour of the picker.
                                    int curColour = Integer.parseInt(preferences.getString(prefKey, "0"));

                                    ColourPickerDialog.ColourChangeListener listener = new ColourPickerDialog.ColourChangeListener() {
                                        @Override
                                        public void onColourChanged(String key, int value) {
                                            // The key is built with id 4 and then retargeted to
                                            // this entry's id, so FLAT, IN-TUNE and SHARP each
                                            // write their own store slot (4, 16 and 3).
                                            ParamStore.ParamKey tmpKey = new ParamStore.ParamKey("app_config", 4);
                                            tmpKey.id = (byte)type;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            if (editor != null) {
                                                // The preference and the store are both updated so
                                                // that the value survives either a later
                                                // syncGuiConfig or loadParams.
                                                editor.putString(prefKey, Integer.toString(value));
                                                params.setInt(tmpKey, value);
                                                editor.commit();
                                            }
                                        }
                                    };

                                    ColourPickerDialog dialog = new ColourPickerDialog(MyPreferencesActivity.this,
                                            listener, getString(R.string.color), curColour, curColour,
                                            getString(R.string.color) + " (" + lab + ")");

                                    dialog.show();
                                }
                                catch (Exception ee) {
                                    ErrorLog.log(this.getClass().getName(), "Exception caught while setting colour", ee);
                                }
                                return true;
                            }
                        });
                    }
                }

                // ok is always true inside this try block, so this branch always runs.
                if (ok) {
                    preference = findPreference("GKEY_TEMPERAMENT");
                    if (preference != null) {
                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {

                                // The list is built at click time from the Temperaments singleton,
                                // and the chosen row index is saved as the temperament number.
                                final int tempCount = Temperaments.getInstance().getCount();
                                final String[] choices = new String[tempCount];
                                for (int i = 0; i < tempCount; i++) {
                                    choices[i] = Temperaments.getInstance().getName(i);
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(MyPreferencesActivity.this);
                                builder.setTitle("Choose a temperament");
                                builder.setItems(choices, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        if (editor != null) {
                                            // Stored as a string to match the int path of
                                            // loadParams. The store key ("temperament", 0) is the
                                            // same key as the GKEY_TEMPERAMENT table entry.
                                            editor.putString("GKEY_TEMPERAMENT", Integer.toString(which));
                                            ParamStore.ParamKey tmpKey = new ParamStore.ParamKey("temperament", 0);
                                            params.setInt(tmpKey, which);
                                            editor.commit();
                                        }
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                return true;
                            }
                        });
                    }
                }

                knobParams.index = 0;
                while (knobParams.index < MyPreferencesActivity.params.length) {
                    final int idx = knobParams.index;

                    // Example for a non-Pro user, where the filter is 1: an entry with flags 6
                    // gives 6 & 1 = 0, so it is disabled and tagged, while flags 7 gives 1 and
                    // stays enabled. With Pro, the filter is 3 and 6 & 3 = 2, so the entry is
                    // enabled.
                    if ((MyPreferencesActivity.params[idx].flags & GUI_PARAM_FILTER) == 0) {
                        preference = findPreference(MyPreferencesActivity.params[idx].prefKey);
                        if (preference != null) {
                            preference.setEnabled(false);
                            // The tag is added only on a full sync, so repeated resumes do not
                            // stack "[ Pro ] " prefixes. The tag is also what the list touch
                            // handler looks for to open the upgrade screen.
                            if (fullSync) {
                                preference.setTitle("[ Pro ] " + preference.getTitle());
                            }
                        }
                    } else {
                        preference = findPreference(MyPreferencesActivity.params[idx].prefKey);
                        if (preference != null) {
                            preference.setEnabled(true);
                            CharSequence cs = preference.getTitle();
                            // Strips a tag left by an earlier full sync, for example after the
                            // user becomes Pro while this screen stays open.
                            if (cs.toString().startsWith("[ Pro ] ")) {
                                preference.setTitle(cs.subSequence("[ Pro ] ".length(), cs.length()));
                            }
                            // Only table entries with a KnobSetup get this listener. idx is a
                            // final copy, because knobParams.index has moved on by the time the
                            // click happens.
                            if (MyPreferencesActivity.params[idx].setup != null) {
                                preference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {

                                        try {

                                            // configure fills the shared knobParams from the store
                                            // at click time. If the store has no value for the
                                            // key, stored stays null and no dialog opens.
                                            MyPreferencesActivity.params[idx].setup.configure(params, MyPreferencesActivity.params[idx], knobParams);

                                            // Also requires a real title, so a KnobParams still
                                            // holding its dummy title never opens a dialog.
                                            if (knobParams.stored != null && knobParams.titleRes != R.string.cfg_dummy) {
                                                Bundle state = new Bundle();
                                                state.putString("title", getString(knobParams.titleRes));
                                                state.putDouble("value", knobParams.value);
                                                state.putDouble("min", knobParams.min);
                                                state.putDouble("max", knobParams.max);
                                                state.putDouble("throttle", knobParams.throttle);
                                                state.putInt("stepType", knobParams.stepType);
                                                state.putInt("steps_per_rot", knobParams.stepsPerRot);
                                                state.putInt("rotations", knobParams.rotations);
                                                state.putInt("type", knobParams.type);
                                                state.putString("help", getString(knobParams.helpRes));
                                                // A selection list is passed only for knob type 2;
                                                // none of the table's setups set that type.
                                                if (knobParams.type == 2) {
                                                    state.putStringArray("selections", knobParams.selections);
                                                }

                                                KnobDialog.KnobValueListener listener = new KnobDialog.KnobValueListener() {
                                                    @Override
                                                    public void onValueChanged(final String key, final double value) {
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        if (editor != null) {
                                                            // Any type other than float is saved as a truncated
                                                            // int. For example, 3.7 becomes 3 and -0.5 becomes
                                                            // 0, because the cast drops the fraction toward
                                                            // zero.
                                                            if (MyPreferencesActivity.params[idx].valueType != 1) { // INTEGER
                                                                int ival = (int)value;
                                                                editor.putString(key, Integer.toString(ival));
                                                                params.setInt(MyPreferencesActivity.params[idx].key, ival);
                                                            } else {    // FLOAT
                                                                // The key parameter is used as the preference key,
                                                                // with the entry's prefKey passed to the dialog on
                                                                // the line below.
                                                                editor.putString(key, Double.toString(value));
                                                                params.setDouble(MyPreferencesActivity.params[idx].key, value);
                                                            }
                                                            editor.commit();
                                                        }
                                                    }
                                                };

                                                KnobDialog dialog = new KnobDialog(MyPreferencesActivity.this, listener, MyPreferencesActivity.params[idx].prefKey, state);
                                                dialog.show();
                                            }
                                        }
                                        catch (Exception ee) {
                                            ErrorLog.log(this.getClass().getName(), "Exception occurred issuing mInitParams[idx].useKnob.doPrepare() for index" + idx, ee);
                                        }
                                        return true;
                                    }
                                });
                            }
                        }
                    } // else allow GUI to show parameters

                    knobParams.index += 1;

                } // while more parameters left to filter
            } catch (Exception ee) {
                ErrorLog.log("", "Could not assign knobs to GUI parameters that need them.  mKnobParams.currentIndex = " + knobParams.index, ee);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Any other result leaves the store and preferences untouched.
        if (resultCode == RESULT_OK && data != null) {
            // Relies on knobParams.stored and entry left by the last configure call. Without an
            // "rval" extra, the current stored value is written back unchanged.
            knobParams.spare = data.getDoubleExtra("rval", knobParams.stored.range.getValue());
            knobParams.stored.setValue(knobParams.spare);
            if (knobParams.entry != null) {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    // The old string is removed before saveParam writes the entry again from
                    // paramStore in the same editor.
                    if (preferences.contains(knobParams.entry.prefKey)) {
                        editor.remove(knobParams.entry.prefKey);
                    }
                    saveParam(paramStore, editor, knobParams.entry);
                    editor.commit();
                }
                catch (Exception ee) {
                    ErrorLog.log(this.getClass().getName(), "Throwable caught while committing parameter!", ee);
                }
            }
        }
    }

    /**
     * Mutable bundle of knob dialog settings shared across clicks. The constructor defaults are
     * dummy title and help strings, one rotation of 100 steps, throttle 1.0 and no stored value or
     * entry. A KnobSetup overwrites only the fields it sets, so fields it leaves alone keep
     * whatever the previous click put there.
     */
    public static class KnobParams {
        int index;
        int titleRes;
        double min;
        double max;
        double value;
        int stepType;
        int stepsPerRot;
        int rotations;
        int type;
        String[] selections;
        int helpRes;
        double throttle;
        double spare;
        ParamStore.ParamValue stored;
        ParamEntry entry;
        public KnobParams() {
            index = 0;
            titleRes = R.string.cfg_dummy;
            min = max = value = 0.0;
            stepType = 0;
            stepsPerRot = 100;
            rotations = 1;
            type = 0;
            selections = null;
            helpRes = R.string.cfghelp_dummy;
            throttle = 1.0;
            spare = 0.0;
            stored = null;
            entry = null;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RESULT_OK with no data is the default result, so closing the screen normally does not
        // ask the caller to play the reference.
        setResult(RESULT_OK);

        ErrorLog.attach(this);

        theme = AppSettings.getTheme();
        applyThemeBackground();
        applyStatusBarColor();

        /* Create the parameter store. */
        paramStore = new ParamStore();

        final ListView list = (ListView) findViewById(android.R.id.list);
        // Watches raw touches on the preference list, because disabled preferences do not receive
        // click callbacks. A tap on one tagged "[ Pro ] " opens the upgrade screen instead.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // An up event with no clean down counts as a scroll or drag, not a tap,
                        // and is ignored.
                        if (!touchDown) return false;
                        final int pos = list.pointToPosition((int) event.getX(), (int) event.getY());
                        Preference preference = (Preference) list.getAdapter().getItem(pos);
                        if (preference != null) {
                            if (!preference.isEnabled() && preference.getTitle().toString().startsWith("[ Pro ] ")) {
                                showGoPro();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        touchDown = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Any movement cancels the pending tap, so scrolling the list never opens
                        // the upgrade screen.
                        touchDown = false;
                        break;
                }
                // Always returns false so the list still scrolls and handles clicks on enabled
                // items.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached after super.onDestroy, matching the attach in onCreate.
        ErrorLog.detach(this);

        try {
            setResult(RESULT_OK);
            finish();
        }
        catch (Exception ee) {
            ErrorLog.log(this.getClass().getName(), "Exception caught while setting result", ee);
        }
    }

    @Override
    protected void onPause() {
        // Save from GUI updates upon exit to prepare for resume.
        loadParams(paramStore, this);
        ParamSync.save(this, paramStore);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The store is loaded before syncing, since syncGuiConfig overwrites every table key in
        // preferences with the store's values.
        ParamSync.load(this, paramStore);
        // A full sync happens only on the first resume. resumed is set afterwards, so a later
        // resume refreshes values and enabled states without inflating the XML again.
        syncGuiConfig(!resumed, paramStore, this);
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen's start and stop to the application object, paired with onStop.
        App.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().activityStopped();
    }
}

/*
 * Backs the settings screen, where each ParamSpec entry links a preference key to a DSP store key,
 * a value type, Pro availability bits and an optional knob configurer. On resume the saved
 * settings load into this fragment's DspParams store. refreshPreferenceUi then clears the shared
 * preferences and rewrites them from the store, inflates the XML on the first pass, and attaches
 * click handlers. The knob, colour and temperament dialogs write each change to both the
 * preferences and the store. On pause the preferences are copied back into the store and saved,
 * and the activity's live settings reload from that save.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.dialogs.VideoTutorialDialog;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.MediaStoreUtils;

import com.cyrolin.dsp.datuna.R;

import app.dialog.KnobDialog;
import app.prefs.AppPreferences;
import app.prefs.PreferencesBinder;
import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;
import app.tuning.TemperamentManager;

/**
 * Settings screen fragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Settings values/configs used for synchronizing the GUI with the settings and
     * providing GUI components with parameters they need to operate.
     */
    private static class ParamSpec {
        /**
         * Create an <b>optionally Pro-locked</b> Parameter Specification
         *
         * @param param_name The name of the parameter. See DspParams for possible values.
         * @param param_index The param index for parameters having more than one of the
         *                    same type. 0 for single instance params and 0-N for multiple.
         * @param gui_key The named preference key to use for this parameter in the user interface.
         *
         * @param value_type The type of parameter this is. Supported values:
         *                  0 = Integer, 1 = Float, 2 = Boolean
         *
         * @param flags Availability bits: 0x1 = available to all users, 0x2 = available to Pro users.
         */
        ParamSpec(String param_name, byte param_index, String gui_key, int value_type, int flags) {
            key = new DspParams.ParamKey(param_name, param_index);
            guiKey = gui_key;
            valueType = value_type;
            // A null configurer means refreshPreferenceUi attaches no knob dialog to this
            // preference.
            configurer = null;
            this.flags = flags;
        }

        /**
         * The static accessors take the spec as an argument. The flags are tested against the Pro
         * feature mask in refreshPreferenceUi.
         */
        static int getFlags(ParamSpec spec) {
            return spec.flags;
        }

        /**
         * Create an <b>optionally Pro-locked</b> Parameter Specification with a knob configurator
         *
         * @param param_name The name of the parameter. See DspParams for possible values.
         * @param param_index The param index for parameters having more than one of the
         *                    same type. 0 for single instance params and 0-N for multiple.
         * @param gui_key The named preference key to use for this parameter in the user interface.
         * @param value_type The type of parameter this is. Supported values:
         *                  0 = Integer, 1 = Float, 2 = Boolean
         * @param config The ParamConfigurer instance that will configure the KnobsParams instance used
         *               to configure the GUI knob dialog.
         *
         * @param flags Availability bits: 0x1 = available to all users, 0x2 = available to Pro users.
         */
        ParamSpec(String param_name, byte param_index, String gui_key, int value_type, int flags, ParamConfigurer config) {
            key = new DspParams.ParamKey(param_name, param_index);
            guiKey = gui_key;
            valueType = value_type;
            configurer = config;
            this.flags = flags;
        }

        static String getKey(ParamSpec spec) {
            return spec.guiKey;
        }

        static DspParams.ParamKey getParamKey(ParamSpec spec) {
            return spec.key;
        }

        static int getValueType(ParamSpec spec) {
            return spec.valueType;
        }

        static ParamConfigurer getConfigurer(ParamSpec spec) {
            return spec.configurer;
        }

        /**
         * key addresses the value in DspParams, while guiKey serves as both the shared-preferences
         * key and the key used to find the preference in the XML.
         */
        private DspParams.ParamKey key;
        private String guiKey;
        /**
         * Selects the storage format: types 0 and 1 are kept in the preferences as decimal
         * strings, and type 2 as a preference boolean stored in the DSP store as the int 1 or 0.
         */
        private int valueType;
        private ParamConfigurer configurer;
        /**
         * Availability bits, ANDed with the mask built in refreshPreferenceUi; a zero result marks
         * the setting as Pro-locked.
         */
        private int flags;
    }   // private static class ParamSpec

    /**
     * Set by onPreferenceStartScreen when a nested screen opens, and cleared when syncPendingPrefs
     * consumes it.
     */
    private boolean pendingSync;

    /**
     * Stays false until onResume has refreshed once, so the preferences XML is inflated only on the
     * first pass.
     */
    private boolean guiInitialized;
    /**
     * Created in onCreate and filled from saved settings in onResume. The dialogs, pickers and
     * sync methods all read and write this one store.
     */
    private DspParams paramStore;

    /**
     * One instance is reused by every knob click: configure overwrites its fields and the click
     * handler copies them into the dialog bundle. Its currentIndex field also serves as the loop
     * counter in refreshPreferenceUi.
     */
    KnobParams knobParams = new KnobParams();
    /**
     * Assigned in onCreateView, so it is null until the view exists; refreshPreferenceUi checks
     * for that before clearing.
     */
    SharedPreferences sharedPrefs;

    /**
     * Synchronizes the GUI configuration with the in-memory param_store in one direction
     * (preferences to param_store).
     *
     * @param param_store The parameter Store used to keep track of all application settings
     *                    and DSP preferences
     */
    private static void loadParamsFromPrefs(DspParams param_store, Context ctx) {
        // Reads each spec by its value type and writes the result into the store. A failure is
        // logged, and that single store entry keeps its previous value while the loop moves on to
        // the next spec.
        int idx;
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        for( idx = 0; idx < paramSpecs.length; idx ++) {
            switch( ParamSpec.getValueType(paramSpecs[idx]) ) {
                case 0:
                    try {
                        // Ints and floats are stored as strings, and an absent key reads as "0".
                        // For example, a missing GKEY_TRANSPOSE sets its store value to 0, and
                        // non-numeric text throws and is logged.
                        int int_val = Integer.parseInt(prefs.getString(ParamSpec.getKey(paramSpecs[idx]), "0"));
                        param_store.setInt(ParamSpec.getParamKey(paramSpecs[idx]), int_val);
                    } catch( Exception e ) {
                        AppLog.warningWithException("", "Could not fetch the int key for " + ParamSpec.getKey(paramSpecs[idx]), e);
                    }
                    break;
                case 1:
                    try {
                        double double_val = Double.parseDouble(prefs.getString(ParamSpec.getKey(paramSpecs[idx]), "0"));
                        param_store.setDouble(ParamSpec.getParamKey(paramSpecs[idx]), double_val);
                    } catch( Exception e ) {
                        AppLog.warningWithException("", "Could not fetch the float key for " + ParamSpec.getKey(paramSpecs[idx]), e);
                    }
                    break;
                case 2:
                    try {
                        // Booleans become the ints 1 and 0. writeParamToEditor maps any non-zero
                        // int back to true, so the two directions agree.
                        boolean bool_val = prefs.getBoolean(ParamSpec.getKey (paramSpecs[idx]), false);
                        param_store.setInt(ParamSpec.getParamKey(paramSpecs[idx]), bool_val ? 1 : 0);
                    } catch( Exception e ) {
                        AppLog.warningWithException("", "Could not fetch the boolean key for " + ParamSpec.getKey(paramSpecs[idx]), e);
                    }
                    break;
            }   // switch( value_type )
        }   // for each Param to sync with the DSP param store
    } // private static void loadParamsFromPrefs( DspParams param_store, Context ctx )

    static ParamSpec[] getParamSpecs() {
        // Returns the shared static array itself, so callers see the same spec objects this class
        // uses.
        return paramSpecs;
    }

    static DspParams getParamStore(SettingsFragment frag) {
        return frag.paramStore;
    }

    static void onSettingsRowClicked(SettingsFragment fragment) {
        // Static bridge called by the adapter's row listener for rows whose title ends in "(PRO)".
        fragment.navigateToSettings();
    }

    /**
     * Opens the Pro paywall with the source "settings". The cast throws ClassCastException unless
     * requireActivity() returns a MainActivity.
     */
    private void navigateToSettings() {
        ((MainActivity) requireActivity()).showGoProPaywall("settings");
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        // The request codes match the two pickers: 0 comes from openTemperamentFilePicker and 1
        // from openInstrumentPicker. Any other code is ignored.
        super.onActivityResult(request_code, result_code, data);
        switch(request_code) {
            case 0: {
                // A cancelled pick, or a result with no data, changes nothing.
                if( result_code == Activity.RESULT_OK ) {
                    if( data == null ) {
                        break;
                    }

                    Uri uri = data.getData();
                    // Only the read and write grant bits carried by the result are kept, because
                    // takePersistableUriPermission takes only those. Persisting the grant keeps
                    // the document readable across app restarts.
                    int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    requireContext().getContentResolver().takePersistableUriPermission(uri, flags);

                    DspParams.ParamKey key = new DspParams.ParamKey("temperament", 4);
                    key.index = 4;
                    // The document URI is stored in the store's "temperament" entry at index 4
                    // before the choice dialog is built from the same store.
                    paramStore.setString(key, data.getDataString());

                    showTemperamentDialog();
                }
                break;
            }
            case 1: {
                if( result_code == Activity.RESULT_OK ) {
                    if( data == null ) {
                        break;
                    }
                    Uri treeUri = data.getData();

                    // Same masking of the grant bits as for the temperament file.
                    int modeFlags =
                            data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    requireContext().getContentResolver().takePersistableUriPermission(treeUri, modeFlags);

                    // Save it to the param store
                    DspParams.ParamKey key = new DspParams.ParamKey("instrument", 0);
                    key.index = 0;
                    // Stored under "instrument" index 0, the same entry refreshPreferenceUi reads
                    // on later XML loads to show the pack's name.
                    paramStore.setString(key, data.getDataString());

                    // Update UI item summary to show loaded instrument pack
                    Preference instrumentLoadPref = findPreference("GKEY_LOAD_CUSTOM_INSTRUMENTS");
                    if (instrumentLoadPref != null) {
                        String displayName = null;
                        try {
                            // If the display name cannot be resolved, the error is swallowed and
                            // the generic summary below is shown instead.
                            displayName = MediaStoreUtils.getDisplayName(requireContext(), treeUri);
                        } catch (Exception ignored) {
                        }
                        if (displayName != null) {
                            instrumentLoadPref.setSummary(getString(R.string.load_custom_instruments_loaded_description, displayName));
                        } else {
                            instrumentLoadPref.setSummary(R.string.load_custom_instruments_description);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Each fragment instance gets a fresh store. It is filled from saved settings in onResume before
        // the UI is refreshed.
        paramStore = new DspParams();
    }

    /**
     * Settings for one knob dialog, assembled by a ParamConfigurer. The placeholder title and help
     * resources and the zero range hold only until the first configure call, because this single
     * instance is never reset between clicks.
     */
    public static class KnobParams {
        int currentIndex = 0;
        int titleRes = R.string.cfg_dummy;
        double min = 0;
        double max = 0;
        double value = 0;
        int stepType = 0;
        int stepsPerRotation = 100;
        int rotations = 1;
        int knobType = 0;
        /**
         * Sent to the dialog only when knobType is 2. No configurer in paramSpecs sets this field
         * or that knob type.
         */
        String[] selections = null;
        int helpRes = R.string.cfghelp_dummy;
        double throttle = 1.0;
        /**
         * Each configure call sets this field, and sets it to null when the store lacks the param;
         * a null value stops the click handler from opening a dialog.
         */
        DspParams.Param paramValue = null;
        ParamSpec spec = null;
    }

    /**
     * Fills a KnobParams instance with the settings of a parameter's knob dialog.
     */
    public static abstract class ParamConfigurer {
        /**
         * Implementations look up the spec's param in param_store and copy its range, current
         * value and dialog layout into kp.
         */
        protected abstract void configure( DspParams param_store, ParamSpec paramSpec, KnobParams kp );
    }

    /**
     * This is an array of all the parameters that need to be synchronized between the GUI
     * and the param_store.
     */
    private static final ParamSpec[] paramSpecs = {
            new ParamSpec(
                    "ref_freq", (byte)0, "GKEY_REFERENCE_FREQ", 1, 7, new ParamConfigurer() {
                // Gives a resolution of one tenth over 250 rotations. For example, a range of 50
                // gives n_steps = ceil(500) = 500 and ceil(500 / 250) = 2 steps per rotation, 500
                // steps in all.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    // paramValue and spec are assigned before the null check. A missing param
                    // therefore leaves paramValue null, and the click handler opens no dialog.
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        double n_steps = Math.ceil((kp.max - kp.min) * 10.0);
                        kp.rotations = 250;
                        kp.stepsPerRotation = (int)Math.ceil(n_steps / 250);
                        kp.throttle = 1.0;
                        kp.titleRes = R.string.cfg_ref_freq;
                        kp.stepType = 0;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_ref_freq;
                    }
                }
            }
            ),
            new ParamSpec(
                    "note_res_ms", (byte)0, "GKEY_AVERAGING_TIME", 1, 7, new ParamConfigurer() {
                // Spreads the rounded-up range over 10 rotations. For example, a range of 995
                // gives ceil(995 / 10) = 100 steps per rotation, 1000 steps in all.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.stepsPerRotation = (int) Math.ceil(Math.ceil(kp.max - kp.min) / 10.0);
                        kp.rotations = 10;
                        kp.titleRes = R.string.cfg_averaging_time_ms;
                        kp.stepType = 0;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_averaging_time_in_ms;
                    }
                }
            }
            ),
            new ParamSpec(
                    "note_res_ms", (byte)4, "GKEY_SIGINTERP_MIN_STRENGTH_PERCENT", 0, 7, new ParamConfigurer() {
                // Two rotations, each covering half of the rounded-up range. For example, a range
                // of 99 gives ceil(99 / 2) = 50 steps per rotation, 100 in all; knobType is 1 here
                // rather than 0.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.stepsPerRotation = (int) Math.ceil(Math.ceil(kp.max - kp.min) / 2.0);
                        kp.rotations = 2;
                        kp.titleRes = R.string.cfg_siginterp_min_strength_percent;
                        kp.stepType = 0;
                        kp.knobType = 1;
                        kp.helpRes = R.string.cfghelp_siginterp_min_strength_percent;
                    }
                }
            }
            ),
            new ParamSpec(
                    "note_res_ms", (byte)5, "GKEY_SIGINTERP_MIN_AVERAGED_NOTE_MS", 0, 7, new ParamConfigurer() {
                // Same two-rotation split as the previous entry: a range of 40 gives 20 steps per
                // rotation.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.stepsPerRotation = (int) Math.ceil(Math.ceil(kp.max - kp.min) / 2.0);
                        kp.rotations = 2;
                        kp.titleRes = R.string.cfg_siginterp_min_averaged_note_ms;
                        kp.stepType = 0;
                        kp.knobType = 1;
                        kp.helpRes = R.string.cfghelp_siginterp_min_averaged_note_ms;
                    }
                }
            }
            ),
            new ParamSpec("note_res_ms", (byte)2, "GKEY_SIGINTERP_SELECTIVITY_CENTS", 0, 7, new ParamConfigurer() {
                // Same two-rotation split again: a range of 49.5 rounds up to 50, which gives 25
                // steps per rotation.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.stepsPerRotation = (int) Math.ceil(Math.ceil(kp.max - kp.min) / 2.0);
                        kp.rotations = 2;
                        kp.titleRes = R.string.cfg_siginterp_selectivity_cents;
                        kp.stepType = 0;
                        kp.knobType = 1;
                        kp.helpRes = R.string.cfghelp_siginterp_selectivity_cents;
                    }
                }
            }
            ),

            new ParamSpec("sens_settings", (byte)3, "GKEY_SENSITIVITY_AUTO_ENABLED", 2, 7),
            new ParamSpec("sens_settings", (byte)4, "GKEY_SENSITIVITY_AUTO_THRESH", 1, 7, new ParamConfigurer() {
                // One rotation with one step per unit of range, rounded to the nearest whole
                // number. For example, a range of 40.4 gives 40 steps.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.rotations = 1;
                        kp.stepsPerRotation = (int) Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_auto_sensitivity;
                        kp.stepType = 0;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_auto_sensitivity;
                    }
                }
            }),
            new ParamSpec("sens_settings", (byte)6, "GKEY_SENSITIVITY_HYSTERESIS_DB", 1, 7, new ParamConfigurer() {
                // Same one-rotation layout as the auto-sensitivity entry: a range of 12 gives 12
                // steps.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.rotations = 1;
                        kp.stepsPerRotation = (int) Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_threshold_hysteresis;
                        kp.stepType = 0;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_threshold_hysteresis;
                    }
                }
            }),
            new ParamSpec("freq_anal_config", (byte)0, "GKEY_MIN_DETECT_FREQ", 1, 7, new ParamConfigurer() {
                // rotations is 10 while stepsPerRotation is the whole rounded range, so the knob
                // spans ten times as many steps as the range has units. For example, a range of
                // 200 gives 2000 steps.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.rotations = 10;
                        kp.stepsPerRotation = (int) Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_min_detect_freq;
                        kp.stepType = 0;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_min_detect_freq;
                    }
                }
            }),

            new ParamSpec("sens_settings", (byte)0, "GKEY_SENSITIVITY_THRESH", 1, 7, new ParamConfigurer() {
                // One rotation with one step per unit of the rounded range.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.rotations = 1;
                        kp.stepsPerRotation = (int) Math.round(kp.max - kp.min);
                        kp.titleRes = R.string.cfg_sensitivity_db;
                        kp.stepType = 0;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_sensitivity_db;
                    }
                }
            }
            ),
            new ParamSpec("sens_settings", (byte)7, "GKEY_SENSITIVITY_USE_FFT_TRIGGER", 2, 7),

            new ParamSpec("ref_freq", (byte)1, "GKEY_TRANSPOSE", 0, 2),

            new ParamSpec("desired_fs_in", (byte)0, "GKEY_INPUT_FS", 0, 7),
            new ParamSpec("desired_fs_in", (byte)1, "GKEY_INPUT_FS_SOURCE", 0, 7),
            new ParamSpec("desired_fs_out", (byte)0, "GKEY_OUTPUT_FS", 0, 6),
            new ParamSpec("app_config", (byte)8, "GKEY_RESET_TO_DEFAULTS", 2, 7),
            new ParamSpec("app_config", (byte)1, "GKEY_ON_TARGET_CENTS", 1, 7, new ParamConfigurer() {
                // Multiplying by 10 and dividing by 10.0 cancel out, leaving ceil(range) steps per
                // rotation. For example, a range of 50 gives 50 steps per rotation over 10
                // rotations, 500 in all.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.stepsPerRotation = (int) Math.ceil((Math.ceil(kp.max - kp.min) * 10) / 10.0);
                        kp.rotations = 10;
                        kp.titleRes = R.string.cfg_in_tune_range_cents;
                        kp.stepType = 0;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_in_tune_range_cents;
                    }
                }
            }
            ),
            new ParamSpec("app_config", (byte)0, "GKEY_DEFAULT_NOTE_TBL", 0, 2),
            new ParamSpec("app_config", (byte)2, "GKEY_OCTAVE_OFFSET", 0, 7),
            new ParamSpec("app_config", (byte)16, "GKEY_COLOUR_INTUNE", 0, 0xF),
            new ParamSpec("app_config", (byte)4, "GKEY_COLOUR_FLAT", 0, 0xF),
            new ParamSpec("app_config", (byte)3, "GKEY_COLOUR_SHARP", 0, 0xF),
            new ParamSpec("app_config", (byte)19, "GKEY_HIDE_PRACTICE_BUTTON", 2, 0xF),
            new ParamSpec("app_config", (byte)5, "GKEY_SHOW_STROBE_TUNER", 2, 6),
            new ParamSpec("app_config", (byte)6, "GKEY_STROBE_TUNER_TYPE", 0, 6),
            new ParamSpec("app_config", (byte)17, "GKEY_STROBE_TUNER_SHAPE", 0, 6),
            new ParamSpec("app_config", (byte)14, "GKEY_SCREEN_REFRESH_HZ", 1, 7, new ParamConfigurer() {
                // Three rotations over the rounded-up range. For example, a range of 100 gives
                // ceil(100 / 3) = 34 steps per rotation, 102 in all.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.stepsPerRotation = (int) Math.ceil(Math.ceil(kp.max - kp.min) / 3.0);
                        kp.rotations = 3;
                        kp.titleRes = R.string.cfg_target_screen_refresh_rate;
                        kp.stepType = 0;
                        kp.knobType = 1;
                        kp.helpRes = R.string.cfghelp_target_screen_refresh_rate;
                    }
                }
            } ),
            new ParamSpec("temperament", (byte)0, "GKEY_TEMPERAMENT", 0, 10),
            new ParamSpec("pitch_pipe_cfg", (byte)2, "GKEY_PITCHPIPE_NUM_HARMONICS", 0, 6),
            new ParamSpec("pitch_pipe_cfg", (byte)0, "GKEY_PITCHPIPE_MINFREQ", 1, 6, new ParamConfigurer() {
                // As with the in-tune range, the *4 and /4.0 cancel, leaving ceil(range) steps per
                // rotation over 4 rotations. This is the only entry with stepType 1.
                @Override
                protected void configure(
                        DspParams param_store, ParamSpec spec, SettingsFragment.KnobParams kp) {

                    DspParams.Param param = param_store.findParam(ParamSpec.getParamKey(spec));
                    kp.paramValue = param;
                    kp.spec = spec;
                    if (param != null) {
                        kp.min = param.value.getMin();
                        kp.max = kp.paramValue.value.getMax();
                        kp.value = kp.paramValue.value.getValue();
                        kp.stepsPerRotation = (int) Math.ceil((Math.ceil(kp.max - kp.min) * 4) / 4.0);
                        kp.rotations = 4;
                        kp.titleRes = R.string.cfg_pitch_pipe_min_freq;
                        kp.stepType = 1;
                        kp.knobType = 0;
                        kp.helpRes = R.string.cfghelp_pitch_pipe_min_freq;
                    }
                }
            })
    }; // private static final ParamSpec[] paramSpecs

    public static SettingsFragment newInstance() {
        // The fragment takes no arguments bundle; all of its state comes from onCreate and
        // onResume.
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    private void openTemperamentFilePicker() {
        // Accepts any openable document type. The result arrives in onActivityResult under request
        // code 0.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 0);
    }

    private void showTemperamentDialog() {
        // The names are copied out before clear(), so the dialog needs only the array afterwards.
        // The position chosen in the list becomes the temperament setting.
        TemperamentManager temperament_manager = TemperamentManager.createDeferred(paramStore);
        int num_temperaments = temperament_manager.getCount();
        String[] temperament_names = new String[num_temperaments];
        for (int temperament_idx = 0; temperament_idx < num_temperaments; ++temperament_idx) {
            temperament_names[temperament_idx] = temperament_manager.getName(temperament_idx);
        }
        temperament_manager.clear();

        AlertDialog.Builder temperament_dlg_builder = new AlertDialog.Builder(requireContext());
        temperament_dlg_builder.setTitle(R.string.choose_temperament);

        DialogInterface.OnClickListener choice_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int idx) {
                // The position goes to the preference as a string and to the store under
                // "temperament" index 0. That is the same pair the GKEY_TEMPERAMENT spec maps, so
                // loadParamsFromPrefs reads back the same value on pause.
                SharedPreferences.Editor prefs_editor = sharedPrefs.edit();
                if( prefs_editor != null ) {
                    prefs_editor.putString("GKEY_TEMPERAMENT", Integer.toString(idx));

                    DspParams.ParamKey key = new DspParams.ParamKey("temperament", 0);
                    // Goes through the static accessor because this code runs inside an anonymous
                    // listener class.
                    SettingsFragment.getParamStore(SettingsFragment.this).setInt(key, idx);

                    prefs_editor.apply();
                }
            }
        };

        // Each name becomes a list row, and tapping a row calls choice_listener with that row's
        // position.
        temperament_dlg_builder.setItems(temperament_names, choice_listener);

        // Create and show the temperament options alert dialog
        AlertDialog temperament_dlg = temperament_dlg_builder.create();
        temperament_dlg.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after the superclass builds the list view and before onResume first calls
        // refreshPreferenceUi, which needs sharedPrefs.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Opaque white background for the whole preference list.
        v.setBackgroundColor(0xFFFFFFFF);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        return v;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences XML is loaded in refreshPreferenceUi().
    }

    /**
     * Does nothing and returns false unless a nested screen opened since the last call. Otherwise
     * it copies the preferences into the store, saves it, and passes loadXml as true so the root
     * XML is inflated again, replacing the nested screen that onPreferenceStartScreen set.
     */
    public boolean syncPendingPrefs() {
        boolean updated = false;
        if (pendingSync) {
            // Cleared first, so a second call does no work until another nested screen opens.
            pendingSync = false;
            loadParamsFromPrefs(paramStore, requireContext());
            PreferencesBinder.saveSettings(requireContext(), paramStore);
            refreshPreferenceUi(true, paramStore);
            updated = true;
        }
        return updated;
    }

    @Override
    public void onPause() {
        // The preferences are copied into the store and saved before super.onPause(), so edits made on
        // this screen are persisted.
        loadParamsFromPrefs(paramStore, requireContext());
        PreferencesBinder.saveSettings(requireContext(), paramStore);
        // The activity's live settings take the saved values, so the tuner uses them at once.
        if (requireActivity() instanceof MainActivity)
            PreferencesBinder.loadSettings(requireContext(), ((MainActivity) requireActivity()).getPrefs());
        super.onPause();
    }

    @Override
    public void onResume() {
        // Saved settings are loaded first, because refreshPreferenceUi rewrites the preferences
        // from the store. The XML is inflated only on the first pass.
        // The activity's live settings are saved before, so the tuner's own changes are kept.
        if (requireActivity() instanceof MainActivity)
            PreferencesBinder.saveSettings(requireContext(), ((MainActivity) requireActivity()).getPrefs());
        PreferencesBinder.loadSettings(requireContext(), paramStore);
        // guiInitialized is set only after this call, so the first resume passes true. Later
        // resumes keep the existing preferences, which also stops the "(PRO)" suffix from being
        // appended a second time.
        refreshPreferenceUi(!guiInitialized, paramStore);
        guiInitialized = true;
        super.onResume();
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // The nested screen replaces the current one inside this same fragment. The flag then asks
        // the next syncPendingPrefs to copy and save the preferences.
        caller.setPreferenceScreen(pref);
        pendingSync = true;
        return true;
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning this routes the library's nested-screen callback to onPreferenceStartScreen
        // above.
        return this;
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen prefs) {
        // A bound row whose title ends in "(PRO)" is enabled and given a row click listener that
        // opens the Pro paywall. This replaces the listener the superclass bound, so a locked
        // setting's own handler is not reached from the row.
        return new PreferenceGroupAdapter(prefs) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                final CharSequence title = getItem(position).getTitle();
                if (title.toString().endsWith("(PRO)")) {
                    holder.itemView.setEnabled(true);
                    holder.itemView.setOnClickListener(view -> onSettingsRowClicked(SettingsFragment.this));
                }
            }
        };
    }

    /**
     * Returning true marks the click as handled, so the preference does nothing further.
     */
    private boolean onLoadInstrumentsClicked(Preference p) {
        openInstrumentPicker();
        return true;
    }

    private boolean onTemperamentClicked(Preference p) {
        // From Android Q onward the user first picks a temperament file, and the dialog opens from
        // onActivityResult once the pick succeeds; before Q the list opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openTemperamentFilePicker();
        } else {
            showTemperamentDialog();
        }
        return true;
    }

    private void openInstrumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Limited to XML documents. The result arrives in onActivityResult under request code 1.
        intent.setType("text/xml");
        startActivityForResult(intent, 1);
    }

    /**
     * Runs in stages, each only if the earlier ones succeeded: remove every spec key from the
     * preferences, write each spec's value from params, inflate the XML when loadXml is true, then
     * attach click handlers and mark locked settings. Writing before inflating lets newly inflated
     * preferences show the store's values.
     */
    private void refreshPreferenceUi(boolean loadXml, DspParams params) {
        boolean success = true;

        if( success ) {
            try {
                if( sharedPrefs != null ) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    if( editor != null ) {
                        // Removing every key first means that a value writeParamToEditor cannot
                        // read, and therefore skips, is left absent rather than stale.
                        knobParams.currentIndex = 0;
                        while( knobParams.currentIndex < paramSpecs.length ) {
                            editor.remove(ParamSpec.getKey(paramSpecs[knobParams.currentIndex]));
                            ++knobParams.currentIndex;
                        }
                        editor.apply();
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch( Exception e ) {
                success = false;
                AppLog.errorWithThrowable(
                        "",
                        "Could not Clear gui config params.",
                        e
                );
            }
        } // Clear all params from the Preferences
        if( success ) {
            try {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if( editor != null ) {
                    // Each write catches its own failure, so one unreadable entry does not stop
                    // the rest.
                    knobParams.currentIndex = 0;
                    while( knobParams.currentIndex < paramSpecs.length ) {
                        writeParamToEditor(params, editor, paramSpecs[knobParams.currentIndex]);
                        ++knobParams.currentIndex;
                    }
                    editor.apply();
                } else {
                    success = false;
                }
            } catch( Exception e ) {
                success = false;
                AppLog.errorWithThrowable(
                        "",
                        "Could not copy params to GUI config.",
                        e
                );
            }
        } // Sync Preferences with DSP store

        if (success && loadXml) {
            try {
                // A null root key inflates the whole preference tree as the root screen, replacing
                // any nested screen currently shown.
                setPreferencesFromResource(R.xml.preferences, null);
            } catch( Exception e ) {
                success = false;
                AppLog.errorWithThrowable(
                        "",
                        "Could not load R.xml.preferences file!",
                        e
                );
            }
        }

        if( success ) {
            try {
                // Pro users get mask 3 and others get 1, and a spec is usable when its flags share
                // a bit with the mask. For example, flags 2 gives 2 & 1 = 0 (locked) without Pro
                // and 2 & 3 = 2 with it, while flags 7 and 0xF are usable under both masks.
                final int feature_mask = AppPreferences.isPro() ? 3 : 1;
                Preference pref;

                pref = findPreference("GKEY_VIDEO_TUTORIAL");
                if( pref != null ) {
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The tutorial dialog is shown through the parent fragment manager,
                            // with no tag.
                            VideoTutorialDialog.newInstance().show(getParentFragmentManager(), null);
                            return true;
                        }
                    });
                }

                pref = findPreference("GKEY_REFERENCE_FREQ_LISTEN");
                if (pref != null) {
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Reaches the activity through its static instance rather than through
                            // requireActivity().
                            MainActivity main_activity = MainActivity.getInstance();
                            main_activity.showTuner(true);
                            return true;
                        }
                    });
                }

                // These visibility and title changes act on freshly inflated preferences, so they
                // run only right after the XML loads; repeating them on later passes would append
                // "(PRO)" twice.
                if( loadXml ) {
                    if (!AppPreferences.isPro()) {
                        // Hide the instruments menu and mark more instruments as Pro
                        pref = findPreference("GKEY_MORE_INSTRUMENTS_MENU");
                        if (pref != null) {
                            pref.setVisible(false);
                        }

                        pref = findPreference("GKEY_MORE_INSTRUMENTS");
                        if (pref != null) {
                            // With this suffix, the adapter sends taps on the row to the paywall.
                            pref.setTitle(pref.getTitle() + " (PRO)");
                        }

                    } else {
                        // Loading a custom instrument pack uses the document picker, so it is
                        // offered only from Android Q onward. On older Pro devices the whole
                        // instruments menu is hidden instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Set custom instrument pack button behavior
                            pref = findPreference("GKEY_LOAD_CUSTOM_INSTRUMENTS");
                            if (pref != null) {
                                pref.setOnPreferenceClickListener(SettingsFragment.this::onLoadInstrumentsClicked);
                                // The stored pack URI, if any, provides the summary. If the name
                                // cannot be resolved, the summary from the XML is left as it is.
                                final DspParams.Param instrParam =
                                params.find("instrument", 0);
                                String uriStr = instrParam != null ? instrParam.getStringValue() : null;
                                if (uriStr != null && !uriStr.isEmpty()) {
                                    String display = null;
                                    try {
                                        Uri uri = Uri.parse(uriStr);
                                        display = MediaStoreUtils.getDisplayName(requireContext(), uri);
                                    } catch (Exception ignored) {
                                    }
                                    if (display != null) {
                                        pref.setSummary(getString(R.string.load_custom_instruments_loaded_description, display));
                                    }
                                }
                            }
                            pref = findPreference("GKEY_MORE_INSTRUMENTS");
                            if (pref != null) {
                                pref.setVisible(false);
                            }
                        } else {
                            pref = findPreference("GKEY_MORE_INSTRUMENTS_MENU");
                            if (pref != null) {
                                pref.setVisible(false);
                            }
                        }
                    }

                    // Manage my subscription button
                    pref = findPreference("GKEY_MANAGE_MY_SUBSCRIPTION");
                    if (pref != null) {
                        // Shown only when Pro is unlocked and a SKU is stored, because the click
                        // handler opens subscriptions for that SKU.
                        pref.setVisible(AppPreferences.isProUnlocked() && !TextUtils.isEmpty(AppPreferences.getProSku()));
                        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                String sku = AppPreferences.getProSku();
                                FileUtils.openSubscriptions(requireActivity(), sku);
                                return true;
                            }
                        });
                    }

                    // Hide debug menu
                    pref = findPreference("GKEY_DEBUG");
                    if( pref != null ) {
                        pref.setVisible(false);
                    }
                }
                // Each pass pairs one colour preference key with its "app_config" index, matching
                // the colour entries in paramSpecs (4 for flat, 16 for in-tune, 3 for sharp). The
                // default branches are not reached for 0 to 2.
                for (int param_index = 0; param_index < 3; ++param_index) {
                    String guiKey;
                    byte index;
                    switch( param_index ) {
                        case 0:
                            guiKey = "GKEY_COLOUR_FLAT";
                            index = 4;
                            break;
                        case 1:
                            guiKey = "GKEY_COLOUR_INTUNE";
                            index = 16;
                            break;
                        case 2:
                            guiKey = "GKEY_COLOUR_SHARP";
                            index = 3;
                            break;
                        default:
                            guiKey = "";
                            index = 0;
                            break;
                    }
                    final String key = guiKey;
                    final byte idx = index;

                    {
                        final String label;
                        switch( param_index ) {
                            case 0: label = "FLAT"; break;
                            case 1: label = "IN-TUNE"; break;
                            case 2: label = "SHARP"; break;
                            default: label = ""; break;
                        }

                        // The colour specs have no configurer, so the spec loop below leaves this
                        // listener in place. Their flags 0xF make them available to every user.
                        pref = findPreference(guiKey);
                        if( pref != null ) {
                            pref.setOnPreferenceClickListener(new ColourPrefClickListener(
                                    SettingsFragment.this,
                                    key,
                                    idx,
                                    params,
                                    label
                            ));
                        }
                    }
                }   // for each color index of the tuner

                // Configure the temperament settings button
                if( success ) {
                    // GKEY_TEMPERAMENT has no configurer, so this handler survives the spec loop.
                    // Without Pro its flags 10 share no bit with mask 1, so on an XML load its row
                    // also gets "(PRO)" and the adapter sends taps to the paywall.
                    pref = findPreference("GKEY_TEMPERAMENT");
                    if( pref != null ) {
                        pref.setOnPreferenceClickListener(SettingsFragment.this::onTemperamentClicked);
                    }
                }

                // Final pass over paramSpecs: the flags decide between marking a row as locked and
                // attaching a knob dialog.
                knobParams.currentIndex = 0;
                while( knobParams.currentIndex < paramSpecs.length ) {
                    if( (ParamSpec.getFlags(paramSpecs[knobParams.currentIndex]) & feature_mask) == 0 ) {
                        pref = findPreference(ParamSpec.getKey (paramSpecs[knobParams.currentIndex]));
                        // The suffix is added only on an XML load, because on later passes the
                        // title already carries it.
                        if( pref != null && loadXml ) {
                            String title = pref.getTitle() + " (PRO)";
                            pref.setTitle(title);
                        }
                    } else { // Feature available to the current user
                        pref = findPreference(ParamSpec.getKey(paramSpecs[knobParams.currentIndex]));
                        if (pref != null) {
                            CharSequence title = pref.getTitle();
                            // Cuts the last six characters, which are the " (PRO)" appended above
                            // together with its leading space. For example, "Title (PRO)" becomes
                            // "Title".
                            if( title.toString().endsWith("(PRO)") ) {
                                title = title.subSequence(0, title.length() - 5 - 1);
                                pref.setTitle(title);
                            }

                            // Copied into a final local because currentIndex keeps advancing after
                            // the handler is attached.
                            final int idx = knobParams.currentIndex;
                            if( ParamSpec.getConfigurer(paramSpecs[idx]) != null ) {
                                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        try {
                                            // Fills the shared knobParams from the store that was
                                            // passed to refreshPreferenceUi.
                                            ParamSpec.getConfigurer(paramSpecs[idx]).configure(
                                                    params,
                                                    paramSpecs[idx],
                                                    SettingsFragment.this.knobParams
                                            );

                                            // The dialog opens only when configure found the param
                                            // and set a real title. Otherwise the click is still
                                            // reported as handled.
                                            if (knobParams.paramValue != null && knobParams.titleRes != R.string.cfg_dummy) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("title", getString(knobParams.titleRes));
                                                bundle.putDouble("value", knobParams.value);
                                                bundle.putDouble("min", knobParams.min);
                                                bundle.putDouble("max", knobParams.max);
                                                bundle.putDouble("throttle", knobParams.throttle);
                                                bundle.putInt("stepType", knobParams.stepType);
                                                bundle.putInt("steps_per_rot", knobParams.stepsPerRotation);
                                                bundle.putInt("rotations", knobParams.rotations);
                                                bundle.putInt("type", knobParams.knobType);
                                                bundle.putString("help", getString(knobParams.helpRes));

                                                if (knobParams.knobType == 2) {
                                                    bundle.putStringArray("selections", knobParams.selections);
                                                }   // if( knobType == 2 )

                                                KnobDialog.OnKnobValueListener knob_listener = new KnobDialog.OnKnobValueListener() {
                                                    @Override
                                                    public void onValueSet(String key, double value) {
                                                        // Update the preferences and the param store
                                                        SharedPreferences.Editor prefs_editor = sharedPrefs.edit();
                                                        if( prefs_editor != null ) {
                                                            // Non-float types truncate toward zero, so 12.7
                                                            // becomes 12 in both the preference string and the
                                                            // store.
                                                            if( ParamSpec.getValueType(paramSpecs[idx]) != 1 ) {
                                                                int int_val = (int)value;
                                                                prefs_editor.putString(key, Integer.toString(int_val));

                                                                params.setInt(ParamSpec.getParamKey(paramSpecs[idx]), int_val);
                                                            } else { // Float
                                                                // Float values are written at full double precision,
                                                                // as in writeParamToEditor.
                                                                prefs_editor.putString(key, Double.toString(value));

                                                                params.setDouble(ParamSpec.getParamKey(paramSpecs[idx]), value);
                                                            }
                                                            prefs_editor.apply();
                                                        }
                                                    }
                                                };

                                                // The preference key passed here comes back as the
                                                // key argument of onValueSet.
                                                KnobDialog knob_dialog = new KnobDialog(
                                                        requireContext(),
                                                        knob_listener,
                                                        ParamSpec.getKey(paramSpecs[idx]),
                                                        bundle
                                                );
                                                knob_dialog.show();
                                            }
                                        } catch( Exception e ) {
                                            AppLog.warningWithException(
                                                    getClass().getName(),
                                                    "Exception occurred issuing mInitParams[idx].useKnob.doPrepare() for index" + idx,
                                                    e
                                            );
                                        }

                                        return true; // Return true to indicate that you handled the click
                                    }
                                }); //pref.setOnPreferenceClickListener
                            } // if( ParamSpec.getConfigurer(paramSpecs[idx]) != null )
                        } // if( pref != null )
                    } // else available to user
                    ++knobParams.currentIndex;
                } // while( knobParams.currentIndex < paramSpecs.length )
            } // everything has succeeded so far so attempt to configure knobs
            catch( Exception e ) {
                // Any exception stops the remaining handler setup. When it comes from the final
                // loop, currentIndex in the message shows which spec was being processed.
                AppLog.errorWithThrowable(
                        "",
                        "Could not assign knobs to GUI parameters that need them.  mKnobParams.currentIndex = " + knobParams.currentIndex,
                        e
                );
            }
        } // Configure knobs and add PRO postfix for locked parameters
    }

    /**
     * Writes one store value under the spec's preference key, in the format loadParamsFromPrefs
     * reads: ints and doubles as decimal strings, and booleans as preference booleans derived from
     * an int. A read failure is logged and nothing is written, so after refreshPreferenceUi's
     * clearing stage that key stays absent.
     */
    private void writeParamToEditor( DspParams param_store, SharedPreferences.Editor editor, ParamSpec paramSpec ) {
        switch( ParamSpec.getValueType(paramSpec) ) {
            case 0:
                try {
                    int int_val = param_store.peekIntKey(ParamSpec.getParamKey(paramSpec));
                    editor.putString(ParamSpec.getKey(paramSpec), Integer.toString(int_val));
                } catch( Exception e ) {
                    AppLog.errorWithThrowable(
                            "",
                            "Could not convert INTEGER param " + ParamSpec.getKey(paramSpec) +
                                    " to GUI config.",
                            e
                    );
                }
                break;
            case 1:
                try {
                    double double_val = param_store.peekDouble(ParamSpec.getParamKey(paramSpec));
                    // The double is formatted at full precision, so 0.1 stays "0.1".
                    editor.putString(ParamSpec.getKey(paramSpec), Double.toString(double_val));
                } catch( Exception e ) {
                    AppLog.errorWithThrowable(
                            "",
                            "Could not convert INTEGER param " + ParamSpec.getKey(paramSpec) +
                                    " to GUI config.",
                            e
                    );
                }
                break;
            case 2:
                try {
                    // Any non-zero int reads as true. For example, 2 becomes true, which
                    // loadParamsFromPrefs later stores back as 1.
                    boolean bool_val = param_store.peekIntKey(ParamSpec.getParamKey(paramSpec)) == 0 ? false : true;
                    editor.putBoolean(ParamSpec.getKey(paramSpec), bool_val);
                } catch( Exception e ) {
                    AppLog.errorWithThrowable(
                            "",
                            "Could not convert INTEGER param " + ParamSpec.getKey(paramSpec) +
                                    " to GUI config.",
                            e
                    );
                }
                break;
        }   // switch( value_type )
    } // private void writeParamToEditor( DspParams param_store, SharedPreferences.Editor editor, ParamSpec paramSpec )
}

/*
 * Opens a colour picker for one of the tuner's colour preferences. The chosen colour goes to a
 * ColourSelectListener, which reads this listener's key, index and store to update the preferences
 * and the DSP store.
 */
package app.settings;

import android.content.Context;

import androidx.preference.Preference;

import com.cyrolin.dsp.datuna.R;

import app.dialog.ColorPickerDialog;

import app.tuner.dsp.AppLog;
import app.tuner.dsp.DspParams;

class ColourPrefClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;
    final String guiKey;
    final byte index;
    final DspParams params;
    final String label;

    ColourPrefClickListener(
            SettingsFragment dlg_parent,
            String key,
            byte index,
            DspParams param_store,
            String str)
    {
        fragment = dlg_parent;
        guiKey = key;
        this.index = index;
        params = param_store;
        label = str;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            // The colour is kept as a decimal string, and a missing key reads as 0. A non-numeric
            // value throws, is logged below, and no dialog opens.
            int color = Integer.parseInt(fragment.sharedPrefs.getString(guiKey, "0"));
            Context context = fragment.requireContext();

            // The label only changes the dialog title, which becomes the colour string followed
            // by, for example, " (FLAT)".
            ColorPickerDialog cpd = new ColorPickerDialog(context, new ColourSelectListener(this), fragment.getString(R.string.color), color, color, fragment.getString(R.string.color) + " (" + label + ")");

            cpd.show();
        } catch (Exception e) {
            AppLog.errorWithThrowable(
                    getClass().getName(),
                    "Exception caught while setting colour",
                    e
            );
        }
        return true; // Return true to indicate that you handled the click
    }
}

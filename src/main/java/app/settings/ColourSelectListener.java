/*
 * Receives a picked colour and writes it twice: as a decimal string under the clicked preference's
 * key, and as an int in the store under "app_config" at that preference's index.
 */
package app.settings;

import android.content.SharedPreferences;

import app.dialog.ColorPickerDialog;

import app.tuner.dsp.DspParams;

class ColourSelectListener implements ColorPickerDialog.OnColorSelectedListener {
    final ColourPrefClickListener parent;

    ColourSelectListener(ColourPrefClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onColorSelected(String key, int selection) {
        DspParams.ParamKey param_key = new DspParams.ParamKey("app_config", 4);

        // The index passed to the constructor is replaced by the parent's index, for example 16
        // for the in-tune colour.
        param_key.index = parent.index;
        SharedPreferences.Editor editor = parent.fragment.sharedPrefs.edit();
        if (editor != null) {
            editor.putString(parent.guiKey, Integer.toString(selection));
            parent.params.setInt(param_key, selection);
            editor.apply();
        }
    }
}

package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import app.tuner.dsp.DspParams;

/**
 * Saves and restores a DspParams registry in the default SharedPreferences, through the
 * registry's own savePrefs and restorePrefs.
 */
public class PreferencesBinder {

    public static boolean loadSettings(Context context, DspParams params) {
        return params.restorePrefs(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static void saveSettings(Context context, DspParams params) {
        params.savePrefs(PreferenceManager.getDefaultSharedPreferences(context));
    }
}

/*
 * Shows a one-time hint that points to the settings, and remembers in private preferences that it
 * was shown. Callers check shouldShow first, and the positive button asks the hosting MainActivity
 * to open its settings.
 */
package settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.activities.MainActivity;

/**
 * Points a new user once to the settings, with a button that opens them.
 */
public class SettingsDialog extends DialogFragment {

    private static final String PREFS = "SettingsDialog";

    public static boolean shouldShow(Context context) {
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("shown", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flag is written when the dialog is built, not when a button is pressed, so closing
        // it with back or an outside tap still counts as seen; apply writes it in the background.
        requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("shown", true).apply();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings)
                .setMessage(R.string.settings_dialog_message)
                .setPositiveButton(R.string.settings_dialog_open, (d, w) -> openSettings())
                .setNegativeButton(R.string.ok, null)
                .create();
    }

    private void openSettings() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showSettings();
        }
    }
}

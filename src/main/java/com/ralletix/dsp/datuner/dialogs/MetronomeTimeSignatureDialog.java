/*
 * Shows two number wheels side by side, beats per bar from 1 to MAX_BEATS and a note value from
 * NOTES, preset from the arguments given to newInstance. On OK it reports both values as integers
 * to a Listener; Cancel closes the dialog with no callback. The note wheel works on indices into
 * NOTES and only displays the strings, so the chosen index is parsed back to its number before it
 * is reported. The listener is the parent fragment if it implements Listener, otherwise the
 * activity.
 */
package com.ralletix.dsp.datuner.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyrolin.dsp.datuna.R;

import java.util.Arrays;

/**
 * Picks beats per bar and the note value that gets the beat; the pair goes to the parent fragment
 * (or the activity) as Listener.
 */
public class MetronomeTimeSignatureDialog extends DialogFragment {

    /**
     * Called only from the OK button, with beats in 1..MAX_BEATS and a note taken from NOTES.
     */
    public interface Listener {
        void onTimeSignatureSelected(int beats, int note);
    }

    private static final String ARG_BEATS = "ARG_BEATS";
    private static final String ARG_NOTE = "ARG_NOTE";
    private static final int MAX_BEATS = 16;
    /** The note values that have rhythm drawables. */
    private static final String[] NOTES = {"1", "2", "4", "8"};

    public static MetronomeTimeSignatureDialog newInstance(int beats, int note) {
        MetronomeTimeSignatureDialog dialog = new MetronomeTimeSignatureDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_BEATS, beats);
        args.putInt(ARG_NOTE, note);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker beats = new NumberPicker(requireContext());
        beats.setMinValue(1);
        beats.setMaxValue(MAX_BEATS);
        beats.setValue(requireArguments().getInt(ARG_BEATS));
        final NumberPicker note = new NumberPicker(requireContext());
        // The displayed values are set before the range, so the 0..3 range matches the four
        // strings.
        note.setDisplayedValues(NOTES);
        note.setMinValue(0);
        note.setMaxValue(NOTES.length - 1);
        // Looks up the stored note among NOTES by its decimal text; a note that is not listed,
        // e.g. 16, gives indexOf -1, which max turns into index 0, the "1" entry.
        note.setValue(Math.max(0, Arrays.asList(NOTES).indexOf(String.valueOf(requireArguments().getInt(ARG_NOTE)))));

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setGravity(Gravity.CENTER);
        layout.addView(beats);
        layout.addView(note);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.metronome_time_signature_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Listener listener = getParentFragment() instanceof Listener
                            ? (Listener) getParentFragment() : (Listener) getActivity();
                    // The wheel value is an index: e.g. 2 selects "4", which is reported as the
                    // integer 4.
                    listener.onTimeSignatureSelected(beats.getValue(), Integer.parseInt(NOTES[note.getValue()]));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

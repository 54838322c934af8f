/*
 * Shows a dialog that lists every BeatNumber rhythm as an image drawn for the given note value,
 * with the rhythm passed in marked as selected, and reports the tapped rhythm to a Listener.
 * newInstance stores the rhythm as its enum ordinal and the note in the arguments. onCreateDialog
 * reads them back, builds an ArrayAdapter that makes one ImageView per rhythm, and hands it to an
 * AlertDialog list.
 */
package com.ralletix.dsp.datuner.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.RhythmResources;
import com.ralletix.dsp.datuner.utils.RhythmResources.BeatNumber;

/**
 * Lists the rhythms for the current note value, each as its drawable; the picked one goes to the
 * parent fragment (or the activity) as Listener.
 */
public class MetronomeRhythmDialog extends DialogFragment {

    /**
     * Implemented by the parent fragment or the hosting activity; called once per tap with the
     * chosen rhythm.
     */
    public interface Listener {
        void onRhythmSelected(BeatNumber rhythm);
    }

    /**
     * Argument keys; the rhythm is stored as its ordinal, so a saved argument depends on the order
     * of the BeatNumber constants.
     */
    private static final String ARG_RHYTHM = "ARG_RHYTHM";
    private static final String ARG_NOTE = "ARG_NOTE";

    public static MetronomeRhythmDialog newInstance(BeatNumber rhythm, int note) {
        MetronomeRhythmDialog dialog = new MetronomeRhythmDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_RHYTHM, rhythm.ordinal());
        args.putInt(ARG_NOTE, note);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int note = requireArguments().getInt(ARG_NOTE);
        // The ordinal is turned back into its constant by indexing values(); an ordinal outside
        // the enum's range throws.
        final BeatNumber current = BeatNumber.values()[requireArguments().getInt(ARG_RHYTHM)];
        final BeatNumber[] rhythms = BeatNumber.values();
        // Resource id 0 is passed because getView is overridden and builds its own views instead
        // of inflating a layout.
        ArrayAdapter<BeatNumber> adapter = new ArrayAdapter<BeatNumber>(requireContext(), 0, rhythms) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled ImageView when the list offers one, otherwise creates a new
                // one.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setImageResource(RhythmResources.getRhythmDrawable(rhythms[position], note));
                // Keeps each row at least 48dp tall, converted to pixels for this screen.
                image.setMinimumHeight((int) FileUtils.dpToPx(48, getContext()));
                // Only the row whose rhythm equals the one the dialog opened with is set selected.
                image.setSelected(rhythms[position] == current);
                return image;
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.metronome_rhythm_title)
                .setAdapter(adapter, (dialog, which) -> {
                    // Looked up on each tap rather than kept, so the parent fragment wins if it
                    // implements Listener; otherwise the activity is cast, and an activity without
                    // Listener makes this cast throw.
                    Listener listener = getParentFragment() instanceof Listener
                            ? (Listener) getParentFragment() : (Listener) getActivity();
                    listener.onRhythmSelected(rhythms[which]);
                })
                .create();
    }
}

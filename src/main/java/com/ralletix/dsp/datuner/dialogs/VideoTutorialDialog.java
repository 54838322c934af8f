package com.ralletix.dsp.datuner.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyrolin.dsp.datuna.R;

/**
 * The tutorial offered from the landing menu and the settings: how to tune with the app. The app
 * ships no video, so the steps are shown as text.
 */
public class VideoTutorialDialog extends DialogFragment {

    public static VideoTutorialDialog newInstance() {
        return new VideoTutorialDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.video_tutorial_title)
                .setMessage(R.string.video_tutorial_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

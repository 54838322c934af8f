/*
 * Drives the metronome page on one activity: it sets a tempo, runs the metronome for just over a
 * second and counts the sounds Robolectric's SoundPool shadow recorded, then sets three beats per
 * bar through the time-signature dialog and checks that leaving the page stores tempo and beats in
 * the "Metronome" preferences. Each step relies on the state the one before left.
 */
package com.ralletix.dsp.datuner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MetronomeFragmentTest {

    /**
     * getResourcePlaybacks lists every play call the shadow saw for that resource id; only the
     * non-looping ones are counted.
     */
    private static int ticks(SoundPool pool, int sound) {
        int n = 0;
        for (ShadowSoundPool.Playback playback : shadowOf(pool).getResourcePlaybacks(sound)) {
            // the silent looping keep-alive sound is not a tick
            if (playback.loop == 0) n++;
        }
        return n;
    }

    @Test
    public void ticksAtTheTempoSetOnTheTempoViewAndKeepsItsSettings() throws Exception {
        MainActivity activity = MainScreens.start();
        activity.showMetronome();
        MetronomeFragment fragment = MainScreens.shown(activity, "METRONOME");

        fragment.mTempoView.setTempo(240, false);
        fragment.mPlayPauseButton.performClick();
        assertTrue(fragment.mMetronomeView.isRunning());
        // This is a real wall-clock wait, so the assertions below accept one tick more or less
        // than the exact count.
        Thread.sleep(1100);
        fragment.mPlayPauseButton.performClick();

        // 240 bpm in 4/4 is a tick every 250 ms, the first of each bar accented: in 1.1 s the
        // ticks at 0, 250, 500, 750 and 1000 ms.
        SoundPool pool = ReflectionHelpers.getField(fragment.mMetronomeView, "soundPool");
        int accents = ticks(pool, R.raw.metronome_kick_accent);
        int regular = ticks(pool, R.raw.metronome_kick_regular);
        // Five ticks give 2 accents and 3 regular; losing the one at 1000 ms leaves 1 accent, and
        // a late stop can add a regular at 1250 ms, making 4.
        assertTrue("accents " + accents, accents >= 1 && accents <= 2);
        assertTrue("regular " + regular, regular >= 3 && regular <= 4);

        // the time-signature dialog: 3 beats per bar
        MainScreens.idle();
        fragment.mTimeSignatureText.performClick();
        MainScreens.idle();
        // The dialog is taken from the fragment's first child fragment, and the picker from the
        // first view inside the AlertDialog's custom panel, so adding another child fragment or
        // wrapping the pickers differently breaks these lookups.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().getFragments().get(0)).getDialog();
        ViewGroup pickers = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((NumberPicker) pickers.getChildAt(0)).setValue(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreens.idle();
        // The beat scheme has one entry per beat in a bar, so its length is 3 after the dialog.
        assertEquals(3, fragment.mMetronomeView.getScheme().length);

        // Going back is what is expected to write the settings; the fallback 0 in getInt makes an
        // unwritten key fail both checks.
        activity.onBackPressed();
        MainScreens.idle();
        SharedPreferences saved = activity.getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        assertEquals(240, saved.getInt("PREFS_KEY_TEMPO", 0));
        assertEquals(3, saved.getInt("PREFS_KEY_BEATS", 0));
    }
}

/*
 * Records a practice session end to end: an AAC encoder that copies its input and a microphone
 * source producing a 440 Hz sine take the place of the hardware, and the record button runs for
 * about two seconds. The test then checks the session list, the total-duration text, playback from
 * the row's icon, the pro-only send action and that a second MainActivity lists the same session.
 */
package com.ralletix.dsp.datuner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.utils.PracticeSession;
import com.ralletix.dsp.datuner.utils.PracticeSessionManager;

import java.nio.ByteBuffer;

import app.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PracticeSessionsFragmentTest {

    @Test
    public void recordedSessionIsListedWithTotalsPlaysAndSurvivesARestart() throws Exception {
        // The device's AAC encoder (here a pass-through) and a microphone hearing a 440 Hz tone
        // in real time.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Writes 16-bit samples two bytes at a time and stops before a lone trailing byte;
                // t carries across reads so the sine stays continuous between buffers.
                for (int i = 0; i + 1 < size; i += 2, t++) {
                    buffer.putShort(i, (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 44100.0)));
                }
                try {
                    // 88200 bytes per second is 44100 samples of 2 bytes, so a 4410-byte read
                    // sleeps 50 ms and recording advances in real time.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        MainActivity activity = MainScreens.start();
        activity.showPracticeSessions();
        PracticeSessionsFragment fragment = MainScreens.shown(activity, "PRACTICE_SESSIONS");

        fragment.mPracticeSessionButton.performClick();
        assertEquals(View.VISIBLE, fragment.mPracticeSessionRecording.getVisibility());
        // 2.2 s of real time leaves room for start-up delay while still giving the
        // at-least-2-second duration checked below.
        Thread.sleep(2200);
        fragment.mPracticeSessionButton.performClick();
        MainScreens.idle();

        PracticeSessionManager manager = ReflectionHelpers.getField(fragment, "sessionManager");
        assertEquals(1, fragment.mSessionsList.getAdapter().getItemCount());
        PracticeSession session = manager.getSessions().get(0);
        assertTrue(session.getDurationSeconds() >= 2);
        assertTrue(session.isRecording() && session.getAudioFile().length() > 0);
        // With a single session, the total must read the same as that session's seconds in the
        // short pattern.
        assertEquals(activity.getString(R.string.practice_challenge_sec_short_pattern, session.getDurationSeconds()),
                fragment.mTotalDurationText.getText().toString());

        // The MediaPlayer shadow is told the file lasts 2000 ms and prepares with no delay, so
        // playing that path can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(session.getAudioFile().getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The view holder for position 0 exists only because the list was laid out while the
        // looper idled.
        fragment.mSessionsList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick();
        assertSame(session, manager.getPlayingSession());

        // send is pro-only: a free user gets the upgrade prompt, a pro user the file to send
        PracticeSessionsFragment.callSend(fragment, session);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pro is switched on between the two calls, so the same call now builds a send intent
        // instead of the prompt.
        AppPreferences.setProUnlocked(true);
        PracticeSessionsFragment.callSend(fragment, session);
        Intent chooser = null;
        // Drains every started activity and keeps the last, the chooser from the second send; if
        // none was started, chooser stays null and the next line throws.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            chooser = next;
        }
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent must carry the audio
        // as EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A fresh activity in the same test can only list the session if it was stored, not just
        // kept in the first fragment.
        MainActivity restarted = MainScreens.start();
        restarted.showPracticeSessions();
        PracticeSessionsFragment again = MainScreens.shown(restarted, "PRACTICE_SESSIONS");
        assertEquals(1, again.mSessionsList.getAdapter().getItemCount());
    }
}

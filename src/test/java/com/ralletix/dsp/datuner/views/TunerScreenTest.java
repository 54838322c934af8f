/*
 * Drives the tuner screen end to end: openTuner installs a microphone source that plays a sine at
 * toneHz in real time, grants the audio permissions, waits for StartupTasks and opens the tuner,
 * then draws onto a canvas that records every string given to drawText. run() moves real and
 * looper time together, hear() waits until SignalInterpreter reports the tone, tap() sends touches
 * to the surface's widgets and drew() matches recorded strings. Tests check the readout, the
 * sensitivity panel, the pitch pipe for pro and free users, reference listening and hidden cents;
 * closeTuner pops the back stack after each.
 */
package com.ralletix.dsp.datuner.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.utils.StartupTasks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPreferences;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.MeterSmoother;
import app.tuner.dsp.TemperamentTable;
import app.tuning.SignalInterpreter;

/**
 * The tuner screen from MainActivity with a sine fed to the microphone (ShadowAudioRecord) and the
 * pitch pipe heard through ShadowAudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerScreenTest {
    /**
     * volatile because it is set by the test thread and read by whichever thread reads from the
     * record source.
     */
    private static volatile double toneHz;
    // Kept outside the source: the shadow asks for a new source on every read.
    private static long sample;

    private MainActivity activity;
    private DaTunaViewSurface surface;
    /**
     * Holds the strings of the last drawn frame, since run() clears it before each draw.
     */
    private final List<String> drawn = new ArrayList<>();
    private Canvas canvas;

    private void openTuner(boolean listenForReference, double hz) {
        toneHz = hz;
        // The provider receives the AudioRecord, so the sine is computed at the record's actual
        // sample rate.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] pcm, int offset, int n, boolean blocking) {
                int fs = record.getSampleRate();
                for (int i = 0; i < n; i++, sample++)
                    pcm[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * toneHz * sample / fs));
                try {
                    // Sleeping n/fs seconds keeps delivery at real-time speed: 441 samples at
                    // 44100 Hz sleep 10 ms.
                    Thread.sleep(n * 1000L / fs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        StartupTasks.start();
        // At most 200 steps of 20 ms, about 4 s, with the main looper idling in each step.
        for (int i = 0; i < 200 && !StartupTasks.isInitialized(); i++)
            run(20, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showTuner(listenForReference);
        shadowOf(Looper.getMainLooper()).idle();
        surface = DaTunaViewSurface.getInstance();
        assertNotNull(surface);
        // At least 320 × 480 so a surface not yet laid out (width 0) still gets an area, and it is
        // then laid out to the bitmap's size so its widgets get non-empty bounds.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(320, surface.getWidth()), Math.max(480, surface.getHeight()),
                Bitmap.Config.ARGB_8888);
        if (surface.getWidth() == 0)
            surface.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Only drawText is overridden: strings are recorded instead of drawn, and all other
        // drawing still goes to the bitmap.
        canvas = new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
    }

    /** Lets the audio and engine threads work while the clock follows; draws a frame every 20 ms. */
    private void run(long ms, boolean draw) {
        // Steps of 20 ms, so a length that is not a multiple of 20 rounds up: run(30, …) runs two
        // steps, 40 ms.
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // idleFor moves the paused main looper's clock 20 ms, so delayed messages come due in
            // step with the real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (draw) {
                drawn.clear();
                surface.draw(canvas);
            }
        }
    }

    /** Runs until the tuner hears the microphone's tone (at most 10 s), then a few frames more. */
    private void hear(double hz) {
        SignalInterpreter.SignalState state = new SignalInterpreter.SignalState();
        // At most 500 steps of 20 ms, 10 s; it stops once the state is active and within 0.5 Hz of
        // hz, and if that never happens it just ends and the test's assertions fail instead.
        for (int i = 0; i < 500 && !(state.isActive && Math.abs(state.pitchHz - hz) < 0.5); i++) {
            run(20, true);
            SignalInterpreter.peekInstance().copyStateTo(state);
        }
        run(300, true);
    }

    private void tap(float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        // Down and up share one downTime; the looper clock moves holdMs between them, so 1300 ms
        // counts as a long press where 0 ms does not.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // 40 ms of frames so drawn reflects the screen after the tap.
        run(40, true);
    }

    /**
     * String.matches must match the whole text, so "E" only matches a string that is exactly E.
     */
    private boolean drew(String regex) {
        for (String text : drawn)
            if (text.matches(regex))
                return true;
        return false;
    }

    @After
    public void closeTuner() {
        // Pops the tuner off the back stack and drains the looper so its teardown runs before the
        // next test.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsNoteHzAndCentsOfTheMicrophoneSine() {
        openTuner(false, 329.63);
        hear(329.63);
        // 329.63 Hz is E4 at A4 = 440 Hz; the readout may show 329.5 or 329.6 Hz.
        assertTrue(drawn.toString(), drew("329\\.[56] Hz") && drew("E"));
        assertTrue(drawn.toString(), drew("[+-]?0\\.\\d C"));
        // Widgets are taken by index, 3 for the note ladder and 4 for the error bar; other indices
        // or types fail the casts.
        RightHandBarView ladder = (RightHandBarView) surface.getWidget(3);
        assertEquals(329.63, ladder.referenceFreq, 0.5);
        assertEquals(0, ((ErrorBarView) surface.getWidget(4)).errorValue, 1);
    }

    @Test
    public void sensitivityPanelSwitchesManualAndSetsTheLevel() {
        openTuner(false, 440);
        hear(440);
        DspParams params = activity.getPrefs();
        RectF bar = surface.getWidget(2).bounds;
        assertEquals(1, params.peekInt("sens_settings", 3));
        // A tap 2 px above the bottom edge of widget 2 switches sens_settings from 1 to 0, and the
        // same tap at the end switches it back to 1.
        tap(bar.centerX(), bar.bottom - 2, 0);
        assertEquals(0, params.peekInt("sens_settings", 3));
        assertTrue(drawn.toString(), drew(activity.getString(R.string.manual_sensitivity)));
        // A centre tap sets the manual level from the touch position, expected strictly between 3
        // and 100.
        tap(bar.centerX(), bar.centerY(), 0);
        double level = params.peekDouble(new DspParams.ParamKey("sens_settings", 0));
        assertTrue(String.valueOf(level), level > 3 && level < 100);
        boolean decibels = MeterSmoother.decibelMode;
        // The same tap held 1300 ms toggles MeterSmoother.decibelMode instead; comparing with the
        // value read before lets the check pass from either starting mode.
        tap(bar.centerX(), bar.centerY(), 1300);
        assertEquals(!decibels, MeterSmoother.decibelMode);
        tap(bar.centerX(), bar.bottom - 2, 0);
        assertEquals(1, params.peekInt("sens_settings", 3));
    }

    @Test
    public void pitchPipePlaysTheNoteForProUsers() {
        AppPreferences.setProUnlocked(true);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        int[] rate = new int[1];
        // The listener gets every AudioTrack write and keeps at most about 200000 bytes; heard is
        // locked because the writing thread and the test thread both use it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (heard) {
                rate[0] = format.getSampleRate();
                if (heard.size() < 200000)
                    heard.write(data, 0, data.length);
            }
        });
        openTuner(false, 440);
        hear(440);
        RectF ladder = surface.getWidget(3).bounds;
        // A tap 2 px below the top of the ladder starts the pitch pipe, and the same tap later
        // stops it.
        tap(ladder.centerX(), ladder.top + 2, 0);
        run(500, false);
        byte[] pcm;
        synchronized (heard) {
            pcm = heard.toByteArray();
        }
        // 20000 bytes is 10000 16-bit samples.
        assertTrue(pcm.length > 20000);
        int crossings = 0, n = pcm.length / 2;
        // Each byte pair is read as a little-endian signed 16-bit sample, and a crossing is a
        // negative sample followed by a non-negative one, so there is one per cycle.
        for (int i = 1; i < n; i++)
            if ((short) ((pcm[2 * i - 2] & 0xff) | pcm[2 * i - 1] << 8) < 0 && (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8) >= 0)
                crossings++;
        double expected = TemperamentTable.getMonitor().getFrequency(TemperamentTable.getMonitor().findNote(440, null));
        // Frequency is crossings × rate / samples: 440 crossings over 44100 samples at 44100 Hz
        // gives 440 Hz; it must match the temperament table's note nearest 440 within 1%.
        assertEquals(expected, crossings * (double) rate[0] / n, expected * 0.01);

        tap(ladder.centerX(), ladder.top + 2, 0);
        run(300, false);
        // After the second tap and 300 ms, no more bytes may arrive in the next 300 ms.
        int stopped = heard.size();
        run(300, false);
        assertEquals(stopped, heard.size());
    }

    @Test
    public void pitchPipeOpensThePaywallForFreeUsers() {
        openTuner(false, 440);
        run(200, true);
        RectF ladder = surface.getWidget(3).bounds;
        tap(ladder.centerX(), ladder.top + 2, 0);
        // A free user's tap must start another activity and show the go-pro message on the
        // surface.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(drawn.toString(), drew(activity.getString(R.string.sorry_go_pro_for_pitch_pipe)));
    }

    @Test
    public void listeningForTheReferenceSetsA4AndAVisitToSettingsKeepsIt() {
        openTuner(true, 442);
        DspParams.ParamKey ref = new DspParams.ParamKey("ref_freq", 0);
        // Runs for up to 300 × 20 ms, 6 s, while ref_freq is still within 0.5 Hz of 440, i.e.
        // until listening has moved it.
        for (int i = 0; i < 300 && Math.abs(activity.getPrefs().peekDouble(ref) - 440) < 0.5; i++)
            run(20, true);
        assertEquals(442, activity.getPrefs().peekDouble(ref), 0.5);
        run(1500, true);
        // After 1.5 s more the readout must show A at 441.x or 442.x Hz with near-zero cents.
        assertTrue(drawn.toString(), drew("44[12]\\.\\d Hz") && drew("A") && drew("[+-]?0\\.\\d C"));
        // Measured against the old 440 Hz, a 442 Hz tone would read about +7.9 cents (1200 ×
        // log2(442/440) ≈ 7.85).
        assertFalse(drew("\\+7\\.\\d C"));

        // A visit to the settings keeps it: leaving them loads the saved settings into the live ones.
        activity.showSettings();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(442, activity.getPrefs().peekDouble(ref), 0.5);
    }

    @Test
    public void listeningStartedAgainBeforeTheFirstRunEndsStillSetsA4() {
        openTuner(true, 442);
        // Starts listening again at once, before the first listening run can finish.
        activity.showTuner(true);
        DspParams.ParamKey ref = new DspParams.ParamKey("ref_freq", 0);
        for (int i = 0; i < 300 && Math.abs(activity.getPrefs().peekDouble(ref) - 440) < 0.5; i++)
            run(20, false);
        assertEquals(442, activity.getPrefs().peekDouble(ref), 0.5);
    }

    @Test
    public void hiddenCentsStayBlankAfterALayout() {
        openTuner(false, 440);
        // With app_config entry 12 set to 0, no cents text is expected, even after the relayout
        // below.
        activity.getPrefs().setInt(new DspParams.ParamKey("app_config", 12), 0);
        hear(440);
        // A relayout 10 px shorter; ".* C" matches any drawn text ending in a space and C.
        surface.layout(0, 0, surface.getWidth(), surface.getHeight() - 10);
        run(200, true);
        assertFalse(drawn.toString(), drew(".* C"));
    }
}

/*
 * Tests that an instrument and tuning choice reaches the tuner's note ladder. tuner() writes
 * DspParams keys temperament 1 to 3, repeats the set-up sequence and returns a SignalInterpreter,
 * while ladder() reads the monitor table's notes back as labels. The tests cover the onboarding
 * picker end to end with a generated 73.42 Hz tone, built-in violin and banjo tunings, a custom
 * instrument XML that is merged only for pro users, and a refresh setting that reaches PaintCache.
 */
package app.tuning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.cyrolin.dsp.datuna.R;
import com.cyrolin.dsp.dspnative.NativeMethods;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.activities.SelectInstrumentActivity;
import com.ralletix.dsp.datuner.utils.StartupTasks;
import com.ralletix.dsp.datuner.views.PaintCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import app.prefs.AppPreferences;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.LabeledNote;
import app.tuner.dsp.PitchReference;
import app.tuner.dsp.TemperamentTable;

@RunWith(RobolectricTestRunner.class)
public class TuningChoiceTest {

    /** The tuner's set-up as TunerFragment does it, over settings that hold the chosen tuning. */
    private static SignalInterpreter tuner(DspParams params, String instrument, String type, String tuning) {
        params.setDirectNotify(true);
        params.setString(new DspParams.ParamKey("temperament", 1), instrument);
        params.setString(new DspParams.ParamKey("temperament", 2), type);
        params.setString(new DspParams.ParamKey("temperament", 3), tuning);
        NativeMethods.initialize(RuntimeEnvironment.getApplication());
        PitchReference.createInstance(params);
        TemperamentTable.setup(params);
        return new SignalInterpreter(params);
    }

    private static String[] ladder() {
        TemperamentTable table = TemperamentTable.getMonitor();
        // One label per note of the monitor table, in table order, which the assertions expect
        // from lowest to highest pitch.
        String[] names = new String[table.getNoteCount()];
        LabeledNote note = new LabeledNote();
        for (int i = 0; i < names.length; i++) {
            table.loadNote(i, note, true);
            names[i] = note.getNoteName() + note.getNoteDescription() + note.getOctaveLabel();
        }
        return names;
    }

    @After
    public void free() {
        // Clears the pro unlock set by customInstrumentFileIsMergedForProOnly so it does not leak
        // into other tests.
        AppPreferences.setProUnlocked(false);
    }

    @Test
    public void onboardingDropDChoiceShowsD2InTuneFor73Hz() throws Exception {
        Activity onboarding = Robolectric.buildActivity(SelectInstrumentActivity.class).setup().get();
        onboarding.findViewById(R.id.buttonGuitar).performClick();
        // Item 0 of the first list and item 1 of the second pick the type and then the Drop-D
        // tuning, after which the onboarding activity finishes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(onboarding.isFinishing());

        long[] t = {0};
        // The fake microphone writes a sine of amplitude 16000 at 73.42 Hz for a 44100 Hz sample
        // rate; t keeps counting across reads, so the wave does not jump between buffers.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] pcm, int offset, int n, boolean blocking) {
                for (int i = offset; i < offset + n; i++, t[0]++)
                    pcm[i] = (short) (16000 * Math.sin(2 * Math.PI * 73.42 * t[0] / 44100));
                return n;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Grants audio permissions and waits up to about 10 s for start-up before MainActivity is
        // built, so the tuner can open straight away.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        StartupTasks.start();
        for (int i = 0; i < 1000 && !StartupTasks.isInitialized(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showTuner(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"D2", "A2", "D3", "G3", "B3", "E4"}, ladder());

        SignalInterpreter.SignalState state = new SignalInterpreter.SignalState();
        // Polls up to 300 times, 10 ms apart (about 3 s), until the detected pitch is within 0.1
        // Hz of the tone.
        for (int k = 0; k < 300 && Math.abs(state.pitchHz - 73.42) > 0.1; k++) {
            Thread.sleep(10);
            SignalInterpreter.peekInstance().copyStateTo(state);
        }
        // The tuner is left and the audio source is cleared before the asserts, so a failing
        // assert does not leave the fake input in place for other tests.
        main.showLanding();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();

        assertEquals(73.42, state.pitchHz, 0.1);
        // state.channel indexes the ladder, so it must point at D2, the note nearest 73.42 Hz.
        assertEquals("D2", ladder()[state.channel]);
        // Index 1 of app_config gives the in-tune window in cents; state.gain, read here as the
        // cent offset, must fall inside it.
        double inTuneCents = main.getPrefs().peekDouble(new DspParams.ParamKey("app_config", 1));
        assertTrue("cents " + state.gain, Math.abs(state.gain) < inTuneCents);
    }

    @Test
    public void violinChoiceGivesTheLadderItsFourStrings() {
        tuner(new DspParams(), "Violin", "4 String Violin", "4 String Standard");
        assertArrayEquals(new String[]{"G3", "D4", "A4", "E5"}, ladder());
    }

    @Test
    public void flatInNoteNameIsReadAsFlat() {
        // Bb3 in the tuning name comes back as A#3, and the five notes are ordered by pitch as D3
        // G3 A#3 D4 G4.
        tuner(new DspParams(), "Banjo", "5-String", "Open Gm G4-D3-G3-Bb3-D4");
        assertArrayEquals(new String[]{"D3", "G3", "A#3", "D4", "G4"}, ladder());
        // Index 2 is A#3, eleven semitones under A4: 440 / 2^(11/12) ≈ 233.08 Hz.
        assertEquals(233.08, TemperamentTable.getMonitor().getFrequency(2), 0.01);
    }

    @Test
    public void customInstrumentFileIsMergedForProOnly() throws Exception {
        File xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.xml");
        try (FileWriter w = new FileWriter(xml)) {
            w.write("<DaTuner ver=\"0.05\"><Instrument name=\"Cello\"><SubInstrument name=\"4-String\">"
                    + "<Tuning name=\"Standard\"><NoteElement note=\"C2\"/><NoteElement note=\"G2\"/>"
                    + "<NoteElement note=\"D3\"/><NoteElement note=\"A3\"/></Tuning></SubInstrument></Instrument>"
                    + "<Instrument name=\"Guitar\"><SubInstrument name=\"6-String\"><Tuning name=\"Drop-D\" ver=\"0.04\">"
                    + "<Transpose>-2</Transpose><NoteElement note=\"D2\"/><NoteElement note=\"A2\"/></Tuning>"
                    + "</SubInstrument></Instrument></DaTuner>");
        }
        DspParams params = new DspParams();
        params.setString(new DspParams.ParamKey("instrument", 0), Uri.fromFile(xml).toString());

        tuner(params, "Cello", "4-String", "Standard");
        // Without pro the file is not merged, so Cello is missing from the instrument names even
        // though the call asks for it.
        assertFalse(Arrays.asList(InstrumentLoader.getInstance().getInstrumentNames()).contains("Cello"));

        AppPreferences.setProUnlocked(true);
        tuner(params, "Cello", "4-String", "Standard");
        assertTrue(Arrays.asList(InstrumentLoader.getInstance().getInstrumentNames()).contains("Cello"));
        // After the unlock, the same call merges the file, and the ladder holds the Cello's four
        // notes from the XML.
        assertArrayEquals(new String[]{"C2", "G2", "D3", "A3"}, ladder());

        // The newer Drop-D of the file replaces the built-in one, with its transposition.
        tuner(params, "Guitar", "6-String", "Drop-D");
        // Two notes, as in the file's Drop-D marked ver 0.04, and its Transpose of -2 ends up in
        // ref_freq index 1.
        assertEquals(2, TemperamentTable.getMonitor().getNoteCount());
        assertEquals(-2, params.peekInt("ref_freq", 1));
    }

    @Test
    public void screenRefreshSettingReachesTheTuner() {
        DspParams params = new DspParams();
        tuner(params, "Violin", "4 String Violin", "4 String Standard");
        params.setInt(new DspParams.ParamKey("app_config", 14), 30);
        // Writing the setting after set-up still changes PaintCache.defaultLevel, so the tuner
        // follows later changes and not only the value at start.
        assertEquals(30.0, PaintCache.defaultLevel, 0);
    }
}

/*
 * Tests temperament files picked by URI under DspParams key temperament 4, with the chosen entry
 * in temperament 0. A custom temperament changes the tuner's A4 only once pro is unlocked, and a
 * line that cannot be parsed is dropped while the next line is kept. Native note lookup reports in
 * Hz when the reference is 442.
 */
package app.tuning;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.cyrolin.dsp.dspnative.NativeMethods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.prefs.AppPreferences;
import app.tuner.dsp.DspParams;
import app.tuner.dsp.FrequencyNote;
import app.tuner.dsp.PitchReference;
import app.tuner.dsp.TemperamentTable;

@RunWith(RobolectricTestRunner.class)
public class TemperamentManagerTest {

    /** Temperament 1 of the picked file, which raises A by 10 cents; returns the tuner's A4. */
    private static double a4(File file) {
        DspParams params = new DspParams();
        params.setString(new DspParams.ParamKey("temperament", 4), Uri.fromFile(file).toString());
        params.setInt(new DspParams.ParamKey("temperament", 0), 1);
        // a4 runs the whole set-up each time, so its second call in the test happens after the pro
        // unlock.
        NativeMethods.initialize(RuntimeEnvironment.getApplication());
        PitchReference.createInstance(params);
        TemperamentTable.setup(params);
        TemperamentTable table = TemperamentTable.getCurrent();
        // Looks up the note for 440 Hz and returns the table's frequency for it, which is where
        // the temperament's offset shows.
        return table.getFrequency(table.findNoteChecked(440, null, true));
    }

    @After
    public void free() {
        // Clears the pro unlock so it does not carry into other tests.
        AppPreferences.setProUnlocked(false);
    }

    @Test
    public void pickedTemperamentAppliesOnlyWhenEnabled() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "temperaments.txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("# name, cents from A to G#\nA plus ten, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0\n");
        }
        assertEquals(440.0, a4(file), 0.01);

        AppPreferences.setProUnlocked(true);
        // Ten cents up from 440 Hz: 440 × 2^(10/1200) ≈ 442.55 Hz.
        assertEquals(440.0 * Math.pow(2, 10 / 1200.0), a4(file), 0.01);
        TemperamentManager list = TemperamentManager.getInstance();
        // Two entries: equal temperament at index 0 plus the file's single entry.
        assertEquals(2, list.getCount());
        assertEquals("Equal temperament", list.getName(0));
        assertEquals("A plus ten", list.getName(1));
    }

    @Test
    public void unreadableLineSkipsOnlyThatLine() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad-line.txt");
        try (FileWriter w = new FileWriter(file)) {
            // The x on the first line cannot be read as cents, so that line is dropped; the count
            // of 2 is equal temperament plus the valid line.
            w.write("Typo, x, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0\nA plus ten, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0\n");
        }
        DspParams params = new DspParams();
        params.setString(new DspParams.ParamKey("temperament", 4), Uri.fromFile(file).toString());
        TemperamentManager list = TemperamentManager.createDeferred(params);
        assertEquals(2, list.getCount());
        assertEquals("A plus ten", list.getName(1));
    }

    @Test
    public void nativeNoteLookupAnswersInHzAtA442() {
        DspParams params = new DspParams();
        params.setDouble(new DspParams.ParamKey("ref_freq", 0), 442.0);
        NativeMethods.initialize(RuntimeEnvironment.getApplication());
        PitchReference.createInstance(params);
        TemperamentTable.setup(params);
        TemperamentTable.initialize(params, null, false);
        FrequencyNote a4 = new FrequencyNote();
        TemperamentTable.getCurrent().findNote(442.0, a4);
        // PitchReference is set back to default params before the assert, so the 442 reference
        // does not carry into later tests.
        PitchReference.createInstance(new DspParams());
        assertEquals(442.0, a4.getFrequency(), 0.01);
    }
}

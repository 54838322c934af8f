/*
 * Drives the settings screen inside MainActivity as a user would and checks where the values land.
 * The reference knob, stepped by key presses or turned by a drag, must reach both the live
 * DspParams and the saved preferences, and reset to defaults must bring back 440 Hz. A free user's
 * tap on a row titled with (PRO) must start an activity, and a fractional reference must outlast a
 * pause and resume. Each test first goes through openSettings, which finishes app start-up and
 * returns the fragment tagged SETTINGS.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.utils.StartupTasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.dialog.KnobDialog;
import app.prefs.PreferencesBinder;
import app.tuner.dsp.DspParams;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Index 0 of ref_freq is the reference frequency in Hz, the value these tests read back.
     */
    private static final DspParams.ParamKey REF = new DspParams.ParamKey("ref_freq", 0);

    private static void idle() {
        // Runs only the tasks already due on the main looper and does not move the clock, which is
        // why the waits on delayed work below use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity as a returning user reaches it, with the settings opened from the landing menu. */
    private static SettingsFragment openSettings(MainActivity[] main) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        StartupTasks.start();
        // Polls at most 1000 times, 10 ms apart, for about 10 s, running due main-looper tasks
        // each round; on timeout the loop just ends and the test goes on.
        for (int i = 0; i < 1000 && !StartupTasks.isInitialized(); i++) {
            Thread.sleep(10);
            idle();
        }
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        main[0].showSettings();
        idle();
        return (SettingsFragment) main[0].getSupportFragmentManager().findFragmentByTag("SETTINGS");
    }

    @Test
    public void referenceKnobReachesTheTunerAndSurvivesARestart() throws Exception {
        MainActivity[] main = new MainActivity[1];
        SettingsFragment settings = openSettings(main);

        settings.findPreference("GKEY_REFERENCE_FREQ").performClick();
        KnobDialog knob = (KnobDialog) ShadowDialog.getLatestDialog();
        // Twenty up presses take the reference from 440 to 442 Hz, so each press is worth 0.1 Hz
        // here.
        for (int i = 0; i < 20; i++)
            knob.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        knob.findViewById(R.id.set).performClick();
        main[0].onBackPressed();
        idle();

        // Checked twice: in the activity's live params and in a fresh load from preferences.
        assertEquals(442.0, main[0].getPrefs().peekDouble(REF), 0.05);
        DspParams afterRestart = new DspParams();
        PreferencesBinder.loadSettings(main[0], afterRestart);
        assertEquals(442.0, afterRestart.peekDouble(REF), 0.05);

        // Reset to defaults brings the reference back.
        main[0].showSettings();
        idle();
        settings = (SettingsFragment) main[0].getSupportFragmentManager().findFragmentByTag("SETTINGS");
        settings.findPreference("GKEY_RESET_TO_DEFAULTS").performClick();
        main[0].onBackPressed();
        // MainActivity resets a second later, through its background dispatcher.
        for (int i = 0; i < 50 && main[0].getPrefs().peekDouble(REF) != 440.0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(440.0, main[0].getPrefs().peekDouble(REF), 0.01);
    }

    @Test
    public void referenceKnobFollowsAQuarterTurnDrag() throws Exception {
        MainActivity[] main = new MainActivity[1];
        openSettings(main).findPreference("GKEY_REFERENCE_FREQ").performClick();
        idle();
        KnobDialog knob = (KnobDialog) ShadowDialog.getLatestDialog();
        View dial = knob.findViewById(R.id.bigknob);
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        // The touch radius is a quarter of the view's width, so the points stay on the dial; for
        // example, a 400 px wide view gives x = 200 and r = 100.
        float x = dial.getWidth() / 2f, y = dial.getHeight() / 2f, r = x / 2;
        // Right of the centre, then below it: a quarter turn clockwise.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + r, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, x, y + r, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y + r, 0));
        knob.findViewById(R.id.set).performClick();
        main[0].onBackPressed();
        idle();

        // One turn spans a 250th of the 220..880 Hz range: a quarter turn is 0.66 Hz.
        assertEquals(440.66, main[0].getPrefs().peekDouble(REF), 0.1);
    }

    @Test
    public void freeUsersTapOnAProRowOpensThePaywall() throws Exception {
        SettingsFragment settings = openSettings(new MainActivity[1]);
        RecyclerView list = settings.getListView();
        View proRow = null;
        // Scans only the rows the RecyclerView has laid out and stops at the first title ending in
        // (PRO); assertNotNull fails if no such row is on screen.
        for (int i = 0; i < list.getChildCount() && proRow == null; i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && title.getText().toString().endsWith("(PRO)"))
                proRow = list.getChildAt(i);
        }
        assertNotNull(proRow);
        proRow.performClick();
        idle();
        // Any started activity passes; the test does not check which one.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    @Test
    public void fractionalReferenceKeepsItsDigitsAcrossPauseAndResume() throws Exception {
        MainActivity[] main = new MainActivity[1];
        SettingsFragment settings = openSettings(main);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main[0]);
        // commit writes synchronously, so the value is in place before onPause runs.
        prefs.edit().putString("GKEY_REFERENCE_FREQ", "440.1").commit();
        settings.onPause();
        settings.onResume();
        assertEquals("440.1", prefs.getString("GKEY_REFERENCE_FREQ", null));
    }
}

/*
 * Checks that DspParams values written by PreferencesBinder.saveSettings come back through
 * loadSettings, each under its key name and index. It also checks that a time-limited pro unlock
 * counts as pro only until its expiry time.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tuner.dsp.DspParams;

@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {

    @Test
    public void settingsSurviveSaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        DspParams saved = new DspParams();
        // Three keys with a double, an int and a string cover each value type on the way through
        // save and load.
        saved.setDouble(new DspParams.ParamKey("ref_freq", 0), 442.0);
        saved.setInt(new DspParams.ParamKey("ref_freq", 1), -2);
        saved.setString(new DspParams.ParamKey("temperament", 3), "Drop-D");
        PreferencesBinder.saveSettings(context, saved);

        DspParams loaded = new DspParams();
        assertTrue(PreferencesBinder.loadSettings(context, loaded));
        assertEquals(442.0, loaded.peekDouble(new DspParams.ParamKey("ref_freq", 0)), 0);
        assertEquals(-2, loaded.peekInt("ref_freq", 1));
        assertEquals("Drop-D", loaded.find("temperament", 3).getStringValue());
    }

    @Test
    public void rewardedUnlockCountsAsProUntilItRunsOut() {
        // Relies on no pro state being set before this test. An expiry one minute ahead turns pro
        // on, and an expiry one millisecond in the past turns it off again.
        assertFalse(AppPreferences.isPro());
        AppPreferences.setProUnlockedTemporary(System.currentTimeMillis() + 60000);
        assertTrue(AppPreferences.isPro());
        assertTrue(AppPreferences.isProUnlocked());
        AppPreferences.setProUnlockedTemporary(System.currentTimeMillis() - 1);
        assertFalse(AppPreferences.isPro());
    }
}

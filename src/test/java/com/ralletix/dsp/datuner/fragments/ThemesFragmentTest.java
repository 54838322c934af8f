/*
 * Covers the theme grid and theme persistence. The first test waits for the grid to fill, hands it
 * the result the apply screen would return, and checks that the activity finishes and that a
 * MainActivity built from the restart intent paints the landing page in the new colour. The second
 * checks that a paid theme set for a free user is replaced by "default" at start-up and kept once
 * themes are bought.
 */
package com.ralletix.dsp.datuner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ThemesFragmentTest {

    /** What PreStartActivity does for a theme not yet prepared. */
    private static void prepare(String name) throws Exception {
        Theme theme = ThemeManager.getInstance(RuntimeEnvironment.getApplication()).getTheme(name);
        // join() blocks until preparation has finished, so the theme is complete before the test
        // applies or draws it.
        Thread thread = new Thread(() -> theme.prepareForUse(RuntimeEnvironment.getApplication()));
        thread.start();
        thread.join();
    }

    private static int landingColour(MainActivity activity) {
        LandingFragment landing = MainScreens.shown(activity, "LANDING");
        // Assumes the landing root's background is a ColorDrawable; any other drawable makes this
        // cast fail.
        return ((ColorDrawable) landing.mRoot.getBackground()).getColor();
    }

    @Test
    public void gridListsThemesAndApplyingAnotherRecoloursTheApp() throws Exception {
        MainActivity activity = MainScreens.start();
        activity.showThemes();
        ThemesFragment themes = MainScreens.shown(activity, "THEMES");
        // Polls for up to about 5 s (500 × 10 ms) until the adapter has items, idling so posted
        // updates reach the list.
        for (int i = 0; i < 500 && themes.mThemesList.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            MainScreens.idle();
        }
        assertEquals(3, themes.mThemesList.getAdapter().getItemCount());

        // ApplyThemeActivity answered "apply" for the free theme Ocean
        themes.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("EXTRA_THEME_NAME", "Ocean"));
        MainScreens.idle();
        assertEquals("Ocean", AppPreferences.getCurrentTheme().mName);
        Intent restart = null;
        // Keeps the last started activity, the restart intent; if none was started, restart stays
        // null when the new activity is built.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            restart = next;
        }
        assertTrue(activity.isFinishing());

        // Ocean is prepared before the restarted activity reads it, as a theme would be before
        // use.
        prepare("Ocean");
        MainActivity recoloured = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(AppPreferences.getCurrentTheme().mLandingBackgroundColorInt, landingColour(recoloured));
        // Besides matching the theme's field, the colour is pinned to a fixed ARGB value so a
        // theme that loads wrong values still fails.
        assertEquals(0xFF103656, landingColour(recoloured));
    }

    @Test
    public void paidThemeIsRevertedForAFreeUserAndKeptWhenUnlocked() throws Exception {
        prepare("neon");
        Theme neon = ThemeManager.getInstance(RuntimeEnvironment.getApplication()).getTheme("neon");
        AppPreferences.setCurrentTheme(neon);
        // start() alone is expected to revert the paid theme; only the stored preference is
        // checked.
        MainScreens.start();
        assertEquals("default", AppPreferences.getCurrentTheme().mName);

        AppPreferences.setThemesPurchased(true);
        // The theme is set again because the previous start() reverted it.
        AppPreferences.setCurrentTheme(neon);
        MainActivity unlocked = MainScreens.start();
        assertEquals("neon", AppPreferences.getCurrentTheme().mName);
        assertEquals(neon.mLandingBackgroundColorInt, landingColour(unlocked));
    }
}

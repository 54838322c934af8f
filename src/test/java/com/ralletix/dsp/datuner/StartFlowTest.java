/*
 * Runs the app's start sequence end to end with StartFlow and checks where it settles. After
 * onboarding and a granted microphone it reaches the main screen's landing fragment; a refusal
 * ends in the quit dialog; a deep link ends on the named paywall. Other tests cover the
 * StartupTasks queue, the back press choosing between a cross-sell dialog and finishing, and
 * PreStartActivity preparing a theme before it opens the main screen.
 */
package com.ralletix.dsp.datuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralletix.dsp.datuner.activities.GoPro4Activity;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.activities.PromptForPermissionsActivity;
import com.ralletix.dsp.datuner.activities.PreStartActivity;
import com.ralletix.dsp.datuner.fragments.LandingFragment;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.StartupTasks;
import com.ralletix.dsp.datuner.utils.ThemeManager;

import java.util.Collections;

import app.prefs.AppPreferences;
import crosssell.CrossSellDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void noRemoteValues() {
        // Empties the remote values before each test, so no value set by an earlier test affects
        // the flow.
        FirebaseRemoteConfig.getInstance().setRemoteValues(Collections.emptyMap());
    }

    @Test
    public void freshInstallReachesLandingAfterOnboardingAndPermission() {
        Activity reached = StartFlow.start(new Intent(Intent.ACTION_MAIN), true);

        assertTrue(reached instanceof MainActivity);
        assertTrue(((MainActivity) reached).getSupportFragmentManager().findFragmentById(R.id.content) instanceof LandingFragment);
    }

    @Test
    public void aStartupTaskRunsOnceWhenAnotherIsQueuedAfterStartup() {
        // After start, and after idle has waited for StartupTasks to report initialized,
        // runWhenReady runs its task at once. The count of 1 shows that queuing a second task does
        // not run the first one again.
        StartupTasks.start();
        StartFlow.idle();
        int[] runs = new int[1];
        StartupTasks.runWhenReady(() -> runs[0]++);
        StartupTasks.runWhenReady(() -> { });

        assertEquals(1, runs[0]);
    }

    @Test
    public void refusedMicrophoneEndsInTheQuitDialog() {
        Activity reached = StartFlow.start(new Intent(Intent.ACTION_MAIN), false);

        assertTrue(reached instanceof PromptForPermissionsActivity);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reached.getString(R.string.permissions_sorry_datuner_needs_microphone), shadowOf(quit).getTitle().toString());
        // The permission screen is expected to finish only after the quit dialog is dismissed and
        // the looper has run.
        quit.dismiss();
        StartFlow.idle();
        assertTrue(reached.isFinishing());
    }

    @Test
    public void backAtTheLandingOffersTheCrossSellToAFreeUserOrCloses() {
        MainActivity main = (MainActivity) StartFlow.start(new Intent(Intent.ACTION_MAIN), true);

        // With mode NotPro, the back press adds a CrossSellDialog and keeps the activity. With
        // Off, the same press finishes it, so the mode is read again at each press.
        AppPreferences.setCrossSellDialogMode("NotPro");
        main.onBackPressed();
        StartFlow.idle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CrossSellDialog));
        assertFalse(main.isFinishing());

        AppPreferences.setCrossSellDialogMode("Off");
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void preStartPreparesTheThemeThenOpensTheMainScreen() throws Exception {
        Theme neon = ThemeManager.getInstance(RuntimeEnvironment.getApplication()).getTheme("neon");
        Activity preStart = Robolectric.buildActivity(PreStartActivity.class,
                PreStartActivity.createIntentWithTheme(RuntimeEnvironment.getApplication(), neon)).setup().get();

        // MainActivity is started only after the theme work is done, so the test polls up to 100
        // idle rounds for a started activity instead of checking once.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            StartFlow.idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ThemeManager.getInstance(RuntimeEnvironment.getApplication()).getTheme(neon.mName).mPrepared);
        assertTrue(preStart.isFinishing());
    }

    @Test
    public void deepLinkOpensTheNamedPaywallAfterStart() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://datuner.example/app/open_paywall/go_pro4"));

        Activity reached = StartFlow.start(link, true);

        // After the paywall named in the link opens, no pending paywall is left on App.
        assertTrue(reached instanceof GoPro4Activity);
        assertNull(App.getInstance().getPendingPaywall());
    }
}

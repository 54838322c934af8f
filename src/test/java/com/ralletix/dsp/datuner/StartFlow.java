package com.ralletix.dsp.datuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cyrolin.dsp.datuna.R;
import com.ralletix.dsp.datuner.activities.PromptForPermissionsActivity;
import com.ralletix.dsp.datuner.activities.SelectInstrumentActivity;
import com.ralletix.dsp.datuner.activities.SplashActivity;
import com.ralletix.dsp.datuner.utils.StartupTasks;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Walks the start flow from the launcher as a user on a fresh install would: each started screen
 * is built in turn, the onboarding picks "Automatic", the permission rationale is dismissed and the
 * system request is granted or refused. Returns the screen the flow stops at.
 */
public final class StartFlow {

    public static Activity start(Intent launch, boolean grantMicrophone) {
        ActivityController<?> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Activity current = (Activity) controller.get();
        boolean rationaleSeen = false;
        for (int step = 0; step < 20; step++) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && current instanceof PromptForPermissionsActivity && !rationaleSeen) {
                // The user reads the rationale and taps OK.
                rationaleSeen = true;
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            } else if (next == null) {
                return current;
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                answerPermissions(current, next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"), grantMicrophone);
            } else if (SelectInstrumentActivity.class.getName().equals(next.getComponent().getClassName())) {
                Activity onboarding = Robolectric.buildActivity(SelectInstrumentActivity.class, next).setup().get();
                onboarding.findViewById(R.id.buttonAutomatic).performClick();
                shadowOf(current).receiveResult(next, shadowOf(onboarding).getResultCode(), null);
            } else {
                // A screen that finished goes away as it would on a device, ending its callbacks.
                if (current.isFinishing()) {
                    controller.pause().stop().destroy();
                }
                controller = build(next);
                current = (Activity) controller.get();
            }
        }
        throw new AssertionError("the start flow did not settle");
    }

    private static void answerPermissions(Activity activity, String[] asked, boolean grant) {
        int[] results = new int[asked.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(1, asked, results);
    }

    public static ActivityController<?> build(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the background start-up work has reported back, and a little more
     * for the callbacks it posts.
     */
    public static void idle() {
        for (int i = 0; i < 500 && (i < 5 || !StartupTasks.isInitialized()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

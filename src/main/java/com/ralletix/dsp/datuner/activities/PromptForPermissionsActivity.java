/*
 * Runs the startup permission flow for the tuner screen and stores the outcome in the saved
 * settings. onCreate arms checkOnResume, and the first onResume calls promptForPermissions. That
 * method loads a DspParams and calls checkAndRequestPermissions, which lists the missing
 * permissions and may show a rationale dialog before the system request. The grant flags and
 * dontAskAgain are fields that the check, the dialogs and onRequestPermissionsResult all read and
 * write. The flow always ends in proceedAfterPermissions, which saves the flags and then opens
 * MainActivity or shows a quit dialog. The static hasMissingPermissions runs the same check
 * without any UI.
 */
package com.ralletix.dsp.datuner.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.ralletix.dsp.datuner.App;
import com.cyrolin.dsp.datuna.R;

import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPreferences;
import app.prefs.PreferencesBinder;

import app.tuner.dsp.DspParams;

public class PromptForPermissionsActivity extends IapBaseActivity {

    /**
     * Set in onCreate and cleared by the first onResume, so the prompt runs once per activity
     * creation and not on every resume.
     */
    private boolean checkOnResume;

    boolean initialCheckDone;

    /**
     * Each grant flag starts true below API 23 (M), where there is no runtime request. On newer
     * devices checkSelfPermission or the request results overwrite it.
     */
    boolean audioSettingsGranted;
    boolean recordAudioGranted;
    boolean writeStorageGranted;
    boolean readStorageGranted;

    /**
     * True on API 29 (Q) and later, or when the saved int at permissions key index 5 is nonzero.
     * While it is true, storage permissions are left out of the lists built below.
     */
    private boolean dontAskAgain;
    /**
     * Guards checkAndRequestPermissions so that only its first call does anything. Nothing shown
     * resets it.
     */
    boolean permissionCheckStarted;
    /**
     * Set only when a system request is actually sent, and cleared after it runs so a later result
     * cannot run it again.
     */
    Runnable pendingCallback; // callback to run once the permission request result arrives

    public PromptForPermissionsActivity() {
        audioSettingsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        recordAudioGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        writeStorageGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        readStorageGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        permissionCheckStarted = false;
        initialCheckDone = false;

        if (isThemesUnlocked() && Build.VERSION.SDK_INT < 23) {
            initialCheckDone = true;
        }
    }

    /**
     * Refreshes the grant flags from the system and builds the list of missing permissions.
     * Storage is refreshed and listed only when themes are unlocked. A non-empty list goes to
     * requestMissingPermissions; otherwise runWhenOk runs at once. Example: on API 30 with the
     * microphone denied and storage denied, dontAskAgain is true, so the list holds only
     * RECORD_AUDIO.
     */
    private void checkAndRequestPermissions(final DspParams params, final Runnable runWhenOk) {
        // A repeated call returns without running runWhenOk, so a second caller's callback is
        // dropped.
        if (permissionCheckStarted) {
            return;
        }
        permissionCheckStarted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioSettingsGranted = checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recordAudioGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        if (isThemesUnlocked()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                writeStorageGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                readStorageGranted = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
            }
        }
        List<String> permissions = new ArrayList<String>();
        if (!audioSettingsGranted) {
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (!recordAudioGranted) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (isThemesUnlocked()) {
            // Skip storage if the user chose not to be asked again
            if (!writeStorageGranted && !dontAskAgain) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!readStorageGranted && !dontAskAgain) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!permissions.isEmpty()) {
            String[] arrayOfPerms = new String[permissions.size()];
            permissions.toArray(arrayOfPerms);
            // The two booleans say whether the microphone and storage are fully held.
            // requestMissingPermissions uses them to decide whether the rationale dialog comes
            // first.
            requestMissingPermissions(params, recordAudioGranted && audioSettingsGranted,
                    writeStorageGranted && readStorageGranted,
                    arrayOfPerms,
                    runWhenOk);
        }
        else {
            runWhenOk.run();
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PromptForPermissionsActivity.class);
    }

    /**
     * Shows the rationale dialog first when the microphone or audio settings are missing, or when
     * extra storage is needed. Dismissing that dialog sends the system request; otherwise the
     * request is sent directly. Either path ends in runWhenOk.
     */
    private void requestMissingPermissions(final DspParams params,
                                           final boolean hasRecordAudioPermission,
                                           final boolean hasStoragePermission,
                                           final String[] permissions,
                                           final Runnable runWhenOk) {
        final DspParams.ParamKey paramKey = new DspParams.ParamKey("permissions", 5);

        // Recomputed from the same stored flag, so the storage part of the dialog follows the
        // latest saved don't-ask choice.
        dontAskAgain = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || (params.peekIntKey(paramKey) != 0);

        Runnable runRequestSystemPermissions = () -> requestSystemPermissions(runWhenOk, permissions);
        // Example: a pro user on API 28 with the microphone granted, storage denied and the stored
        // flag 0 gets true here. The dialog with the don't-ask button is then shown even though
        // the microphone is fine.
        boolean needExtraStorageStuff = AppPreferences.isPro()
                && (!hasStoragePermission) && (!dontAskAgain);
        Runnable runShowRationale = () -> showRationaleDialog(needExtraStorageStuff,
                params, paramKey, runRequestSystemPermissions);

        if (!hasRecordAudioPermission || needExtraStorageStuff) {
            // explain why we need all this
            runShowRationale.run();
        } else {
            runRequestSystemPermissions.run();
        }
    }

    /**
     * Sends the runtime request for the given permissions. If there is nothing to ask, it calls
     * runWhenOk directly instead.
     */
    private void requestSystemPermissions(Runnable runWhenOk, String[] permissions) {
        // ask them for permissions, results arrive in onRequestPermissionsResult
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            runWhenOk.run();
        } else {
            List<String> toRequest = new ArrayList<String>();
            for (String permission : permissions) {
                // Storage is filtered again here because the don't-ask button may have set
                // dontAskAgain after the list was built. If that leaves nothing to ask, runWhenOk
                // runs without a system request.
                if (!dontAskAgain || (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                        && !Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))) {
                    toRequest.add(permission);
                }
            }
            if (toRequest.isEmpty()) {
                runWhenOk.run();
                return;
            }
            // Stored before the request so that onRequestPermissionsResult can resume the flow
            // with the same callback.
            pendingCallback = runWhenOk;
            requestPermissions(toRequest.toArray(new String[0]), 1);
        }
    }

    /**
     * Saves the grant flags first, so they are written whichever branch follows. A denied
     * microphone blocks entry to the main screen.
     */
    private void proceedAfterPermissions(final DspParams params) {

        savePermissionState(params);
        if (!recordAudioGranted) {
            // no way
            showQuitDialog(params);
        } else {
            // load main screen
            startActivity(MainActivity.createIntent(PromptForPermissionsActivity.this));
            finish();
        }
    }

    /**
     * requestSystemPermissions drops storage from this round's request once this flag is set.
     * The flag reaches storage when savePermissionState saves the same params object.
     */
    private void recordDontAskAgain(DspParams params, DspParams.ParamKey paramKey,
                                    DialogInterface dialog, int whichButton) {
        dontAskAgain = true;
        params.setInt(paramKey, 1);
    }

    /**
     * Reuses one key object and moves its index to write the audio-settings, record-audio and
     * write-storage flags as 1 or 0 at indexes 2, 0 and 4. Saving the whole params also stores any
     * don't-ask flag that recordDontAskAgain set on this object.
     */
    private void savePermissionState(final DspParams params) {
        final DspParams.ParamKey paramKey = new DspParams.ParamKey("permissions", 0);
        paramKey.index = 2;
        params.setInt(paramKey, audioSettingsGranted?1:0);
        paramKey.index = 0;
        params.setInt(paramKey, recordAudioGranted?1:0);
        paramKey.index = 4;
        params.setInt(paramKey, writeStorageGranted?1:0);

        PreferencesBinder.saveSettings(PromptForPermissionsActivity.this, params);
    }

    /**
     * A fresh DspParams is filled from the saved settings. The stored don't-ask flag, the dialog's
     * update to it and the final save all go through this one object.
     */
    private void promptForPermissions() {
        final DspParams params = new DspParams();
        params.setDirectNotify(false);

        // we first need settings
        PreferencesBinder.loadSettings(PromptForPermissionsActivity.this, params);

        final DspParams.ParamKey paramKey = new DspParams.ParamKey("permissions", 5);

        dontAskAgain = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || (params.peekIntKey(paramKey) != 0);

        // continueAfterPrompt runs at once, after a dialog dismissal, or after the system result,
        // and always with this same params.
        checkAndRequestPermissions(params, () -> continueAfterPrompt(params));
    }

    /**
     * Once the permission check has finished, proceed
     * with whatever permission resolution was necessary
     */
    private void continueAfterPrompt(DspParams params) {
        proceedAfterPermissions(params);
    }

    /**
     * The storage paragraph and the don't-ask button appear only when needExtraStorageStuff is
     * true. The OK button has no listener, so every way of closing the dialog, including back,
     * reaches the dismiss listener. The don't-ask click handler runs before the dismissal, so
     * dontAskAgain is already set when requestSystemPermissions filters storage.
     */
    private void showRationaleDialog(
            boolean needExtraStorageStuff, final DspParams params,
            final DspParams.ParamKey paramKey,
            final Runnable runDismissedDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (needExtraStorageStuff) {
            builder.setTitle(getResources().getString(R.string.permissions_microphone_and_file_title));
        } else {
            builder.setTitle(getResources().getString(R.string.permissions_microphone_only_title));
        }

        StringBuffer report = new StringBuffer();
        report.append(getResources().getString(R.string.permissions_microphone_reason));
        if (needExtraStorageStuff) {
            report.append("\n\n");
            report.append(getString(R.string.permissions_file_access_reason));
        }
        builder.setMessage(report);
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        if (needExtraStorageStuff) {
            builder.setNegativeButton(R.string.permissions_dont_ask,
                    (d, w) -> recordDontAskAgain(params, paramKey, d, w));
        }
        builder.setOnDismissListener(d -> runOnDialogDismissed(runDismissedDialog, d));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void runOnDialogDismissed(Runnable runWhat, DialogInterface dialog) {
        // do the "ok" clicked next thing, main screen, etc
        runWhat.run();
    }

    /**
     * Logs an analytics event and explains why the microphone is needed. Any dismissal finishes
     * the activity without opening the main screen.
     */
    private void showQuitDialog(final DspParams params) {
        App.getAnalytics().logEvent("prompt_for_perms_quit_missing_perms");

        // without microphone access, do not let them into the main screen
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permissions_sorry_datuner_needs_microphone);

        StringBuffer report = new StringBuffer();
        report.append(getString(R.string.permissions_why_microphone_before_quit));

        builder.setMessage(report);
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.setOnDismissListener(d -> finishAfterDialog(d));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void finishAfterDialog(final DialogInterface dialog) {
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_prompt_for_permissions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOnResume = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            if (permission.contains("MODIFY_AUDIO_SETTINGS")) {
                audioSettingsGranted = granted;
            } else if (permission.contains("RECORD_AUDIO")) {
                recordAudioGranted = granted;
            } else if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
                writeStorageGranted = granted;
            } else if (permission.contains("READ_EXTERNAL_STORAGE")) {
                readStorageGranted = granted;
            }
        }
        initialCheckDone = true;

        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkOnResume == true) {
            // handle asking for permissions first
            checkOnResume = false;
            promptForPermissions();
        }
    }

    /**
     * Returns true if any required permission is still missing.
     */
    public static boolean hasMissingPermissions(Context context, DspParams prefs) {
        boolean audioSettingsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        boolean recordAudioGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        boolean writeStorageGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        boolean readStorageGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

        final DspParams.ParamKey paramKey = new DspParams.ParamKey("permissions", 5);

        boolean dontAskAgain = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || (prefs.peekIntKey(paramKey) != 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioSettingsGranted =
                    context.checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) ==
                            PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recordAudioGranted =
                    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED;
        }
        if (AppPreferences.isPro()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                writeStorageGranted =
                        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                readStorageGranted =
                        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED;
            }
        }
        List<String> permissions = new ArrayList<String>();
        if (!audioSettingsGranted) {
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (!recordAudioGranted) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (AppPreferences.isPro()) {
            // Skip storage if the user chose not to be asked again
            if (!writeStorageGranted && !dontAskAgain) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!readStorageGranted && !dontAskAgain) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        // Example: API 30, a pro user, both audio permissions granted and storage denied gives
        // dontAskAgain true and an empty list, so this returns false.
        return !permissions.isEmpty();
    }
}

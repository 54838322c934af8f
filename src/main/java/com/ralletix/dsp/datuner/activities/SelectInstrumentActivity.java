/*
 * Lets the user choose an instrument, then a type and a tuning, and saves the choice into the
 * stored settings before finishing. onCreate loads the settings into instrumentSettings and passes
 * them to InstrumentLoader.init. Each button logs an analytics event and then either saves
 * automatic mode or looks its instrument up by name. The lookup moves from instrument to type to
 * tuning and skips the list dialog at any level that has one entry. The final choice is written as
 * strings at temperament key indexes 1 to 3.
 */
package com.ralletix.dsp.datuner.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import butterknife.OnClick;

import com.ralletix.dsp.datuner.App;
import com.cyrolin.dsp.datuna.R;

import app.prefs.PreferencesBinder;

import app.tuning.InstrumentLoader;

import app.tuner.dsp.DspParams;

public class SelectInstrumentActivity extends ThemedActivity {
    private DspParams instrumentSettings;
    /**
     * Set just before finish once a choice is saved. onBackPressed uses it only to decide whether
     * to log the no-selection event.
     */
    private boolean instrumentSelected;

    public static Intent createIntent(Context context) {
        return new Intent(context, SelectInstrumentActivity.class);
    }

    @OnClick(R.id.buttonAutomatic)
    void onAutomaticButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_automatic");
        selectAutomaticTuning();
    }

    @OnClick(R.id.buttonBanjo)
    void onBanjoButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_banjo");
        selectInstrumentByName("Banjo");
    }

    @OnClick(R.id.buttonBassGuitar)
    void onBassGuitarButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_bass_guitar");
        selectInstrumentByName("Bass Guitar");
    }

    @OnClick(R.id.buttonGuitar)
    void onGuitarButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_guitar");
        selectInstrumentByName("Guitar");
    }

    @OnClick(R.id.buttonMandolin)
    void onMandolinButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_mandolin");
        selectInstrumentByName("Mandolin");
    }

    @OnClick(R.id.buttonPiano)
    void onPianoButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_piano");
        selectInstrumentByName("Piano");
    }

    @OnClick(R.id.buttonUkulele)
    void onUkuleleButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_ukulele");
        selectInstrumentByName("Ukulele");
    }

    @OnClick(R.id.buttonViolin)
    void onViolinButtonClicked() {
        App.getAnalytics().logEvent("select_instrument_violin");
        selectInstrumentByName("Violin");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_instrument;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getAnalytics().logEvent("select_instrument_opened");
        instrumentSettings = new DspParams();
        instrumentSettings.reset();
        instrumentSettings.setDirectNotify(false);
        PreferencesBinder.loadSettings(SelectInstrumentActivity.this, instrumentSettings);
        // Later InstrumentLoader.getInstance calls in this class depend on this init having run
        // with the loaded settings.
        InstrumentLoader.init(instrumentSettings);
    }

    @Override
    public void onBackPressed() {
        if (!instrumentSelected) {
            App.getAnalytics().logEvent("select_instrument_closed_no_selection");
        }

        super.onBackPressed();
    }

    /**
     * Matches the button's name against the loader's instrument names, ignoring case. If nothing
     * matches, nothing is saved and the screen stays open.
     */
    private void selectInstrumentByName(String name) {
        String[] instruments = InstrumentLoader.getInstance().getInstrumentNames();
        int i = 0;
        while (instruments.length > i) {
            if (name.equalsIgnoreCase(instruments[i])) {
                pickInstrumentType(i);
                return;
            }
            ++i;
        }
    }

    private void pickInstrumentType(int instrumentIndex) {
        String[] instruments = InstrumentLoader.getInstance().getSubInstrumentNames(instrumentIndex);
        if (instruments.length == 1) {
            // no point in showing a dialog if there is no real
            // list to choose from
            pickTuning(instrumentIndex,0);
        } else {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pick_a_type)
                .setItems(instruments, (d, w) -> onTypeChosen(instrumentIndex, d, w))
                .create()
                .show();
        }
    }

    private void onTypeChosen(int instrumentIndex, DialogInterface dialog, int typeIndex) {
        pickTuning(instrumentIndex, typeIndex);
    }

    /**
     * Uses the same one-entry shortcut as pickInstrumentType, applied to the tunings of the chosen
     * instrument type.
     */
    private void pickTuning(int instrumentIndex, int typeIndex) {
        String[] tunings = InstrumentLoader.getInstance().getTuningNames(instrumentIndex, typeIndex);
        if (tunings.length == 1) {
            applyTuning(instrumentIndex, typeIndex, 0);
        } else {
            new AlertDialog.Builder(this)
                .setTitle(R.string.pick_a_tuning)
                .setItems(tunings, (d, w) -> onTuningChosen(instrumentIndex, typeIndex, d, w))
                .create()
                .show();
        }
    }

    private void onTuningChosen(int instrumentIndex, int typeIndex, DialogInterface dialog, int tuningIndex) {
        applyTuning(instrumentIndex, typeIndex, tuningIndex);
    }

    /**
     * Overwrites the stored instrument, type and tuning at indexes 1, 2 and 3 with empty strings.
     * It then saves and closes without any dialog.
     */
    private void selectAutomaticTuning() {
        DspParams.ParamKey key = new DspParams.ParamKey("temperament", 1);
        key.index = 1;
        instrumentSettings.setString2(key, "");
        key.index = 2;
        instrumentSettings.setString2(key, "");
        key.index = 3;
        instrumentSettings.setString2(key, "");

        PreferencesBinder.saveSettings(SelectInstrumentActivity.this, instrumentSettings);

        instrumentSelected = true;
        finish();
    }

    /**
     * Re-reads the name arrays through the same indexes the dialogs used, so the saved strings are
     * the entries that were shown and picked.
     */
    private void applyTuning(int instrumentIndex, int typeIndex, int tuningIndex) {
        String[] instruments = InstrumentLoader.getInstance().getInstrumentNames();
        String[] types = InstrumentLoader.getInstance().getSubInstrumentNames(instrumentIndex);
        String[] tunings = InstrumentLoader.getInstance().getTuningNames(instrumentIndex, typeIndex);

        String instrument = instruments[instrumentIndex];
        DspParams.ParamKey key = new DspParams.ParamKey("temperament", 1);
        key.index = 1;
        instrumentSettings.setString2(key, instrument);
        String type = types[typeIndex];
        key.index = 2;
        instrumentSettings.setString2(key, type);
        String tuning = tunings[tuningIndex];
        key.index = 3;
        // The tuning is written through findParam and setString3 and then notifyListeners is
        // called explicitly. Instrument and type are written with setString2 instead.
        DspParams.Param p = instrumentSettings.findParam(key);
        p.setString3(tuning);
        p.notifyListeners();

        PreferencesBinder.saveSettings(SelectInstrumentActivity.this, instrumentSettings);

        instrumentSelected = true;
        finish();
    }


}

/*
 * Runs the metronome screen around a MetronomeView and a MetronomeTempoView. onCreateView binds
 * and themes the layout, loads the saved values into both views, wires tempo changes from the
 * tempo view into the metronome view, and refreshes the play icon, time signature text and rhythm
 * image from the metronome view's state. Choices from the time signature and rhythm dialogs come
 * back through the two Listener callbacks, which update the metronome view and then the labels
 * derived from it. The native ad loader is built in onCreateView, loaded from onResume and
 * destroyed in onDestroyView, which also releases the metronome view.
 */
package com.ralletix.dsp.datuner.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.dialogs.MetronomeRhythmDialog;
import com.ralletix.dsp.datuner.dialogs.MetronomeTimeSignatureDialog;
import com.ralletix.dsp.datuner.utils.RhythmResources;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.views.MetronomeTempoView;
import com.ralletix.dsp.datuner.views.MetronomeView;
import com.cyrolin.dsp.datuna.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ads.AdUnitIds;
import app.ads.TemplateNativeAdHolder;
import app.prefs.AppPreferences;

import ads.AdManager;
import ads.NativeAdLoader;

/**
 * Metronome screen. The time signature, rhythm, accent scheme and tempo are restored in
 * onCreateView and saved in onPause, all in the "Metronome" preferences file.
 */
public class MetronomeFragment extends Fragment
        implements MetronomeTimeSignatureDialog.Listener, MetronomeRhythmDialog.Listener {
    /**
     * Its ordinal is the fallback for PREFS_KEY_RHYTHM when nothing has been saved yet.
     */
    private static final RhythmResources.BeatNumber DEFAULT_RHYTHM = RhythmResources.BeatNumber.ONE;
    /**
     * Four entries with only the first one accented, which matches the default of 4 beats from
     * getSavedBeats.
     */
    private static final RhythmResources.BeatAccent[] DEFAULT_SCHEME = {
            RhythmResources.BeatAccent.ACCENT,
            RhythmResources.BeatAccent.REGULAR,
            RhythmResources.BeatAccent.REGULAR,
            RhythmResources.BeatAccent.REGULAR};
    private Theme theme;
    /**
     * Non-null only when the ad was enabled at view creation, and nulled again in onDestroyView.
     */
    private NativeAdLoader adLoader;

    @BindView(R.id.metronomeView)
    MetronomeView mMetronomeView;
    @BindView(R.id.timeSignatureText)
    TextView mTimeSignatureText;
    @BindView(R.id.rhythmImage)
    ImageView mRhythmImage;
    @BindView(R.id.tempoView)
    MetronomeTempoView mTempoView;
    @BindView(R.id.playPauseButton)
    FloatingActionButton mPlayPauseButton;
    @BindView(R.id.bottom)
    View mBottom;
    @BindView(R.id.adViewContainer)
    ViewGroup mAdViewContainer;
    @BindView(R.id.nativeAdView)
    TemplateView mNativeAdView;

    public static MetronomeFragment newInstance() {
        return new MetronomeFragment();
    }

    /**
     * Returns early when there is no ad container. A load is started only from NONE or FAILED, so
     * each onResume retries a failed load. If no loader was built in onCreateView, nothing loads.
     */
    private void refreshAds() {
        if (mAdViewContainer == null)
            return;

        // This check runs on every resume, so unlocking pro or disabling the ad hides the slot
        // even after an ad has loaded.
        if (AppPreferences.isProUnlocked() || !AppPreferences.isShowMetronomeBottomNativeAd()) {
            mAdViewContainer.setVisibility(View.GONE);
            return;
        }

        // Any state other than NONE or FAILED leaves the loader alone, so a load already under way
        // is not requested twice.
        if (adLoader != null && (adLoader.getState() == NativeAdLoader.LoadState.NONE
                || adLoader.getState() == NativeAdLoader.LoadState.FAILED)) {
            adLoader.loadAd();
        }
    }

    /**
     * Defaults of 4 beats, note 4 and tempo 120 apply until onPause first saves.
     */
    private int getSavedBeats() {
        // Each getter and saver opens the same "Metronome" file. Every read key must match its
        // saver's key exactly, or the default is returned.
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        return preferences.getInt("PREFS_KEY_BEATS", 4);
    }

    /**
     * This is the tempo view's listener, set in onCreateView through this::setTempo.
     */
    private void setTempo(int tempo) {
        mMetronomeView.setTempo(tempo);
    }

    private int getSavedNote() {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        return preferences.getInt("PREFS_KEY_NOTE", 4);
    }

    private RhythmResources.BeatNumber getSavedRhythm() {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        // The value is stored as an ordinal and used to index values(), so reordering the
        // BeatNumber constants changes what saved data means.
        return RhythmResources.BeatNumber.values()[preferences.getInt("PREFS_KEY_RHYTHM", DEFAULT_RHYTHM.ordinal())];
    }

    private RhythmResources.BeatAccent[] getSavedScheme() {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        // The scheme is stored as comma-separated ordinals. If none is saved, the shared
        // DEFAULT_SCHEME array is returned.
        String schemeJson = preferences.getString("PREFS_KEY_SCHEME", null);
        if (schemeJson == null) {
            return DEFAULT_SCHEME;
        }

        String[] beats = schemeJson.split(",");
        RhythmResources.BeatAccent accents[] = new RhythmResources.BeatAccent[beats.length];
        for (int i = 0; i < beats.length; i++) {
            // For example, "2,0,0" splits into three entries and gives values()[2], values()[0],
            // values()[0].
            accents[i] = RhythmResources.BeatAccent.values()[Integer.parseInt(beats[i])];
        }
        return accents;
    }

    private int getSavedTempo() {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        return preferences.getInt("PREFS_KEY_TEMPO", 120);
    }

    /**
     * Shows play while the view is stopped and pause while it runs. It is called after each toggle
     * and when the view is created.
     */
    private void updatePlayPauseIcon() {
        mPlayPauseButton.setImageResource(!mMetronomeView.isRunning() ?
                R.drawable.ic_play_24dp : R.drawable.ic_pause_24dp);
    }

    private void updateRhythmImage() {
        RhythmResources.BeatNumber rhythm = mMetronomeView.getRhythm();
        int note = mMetronomeView.getNote();
        // The drawable depends on both rhythm and note, so a time signature change must refresh it
        // as well.
        mRhythmImage.setImageResource(RhythmResources.getRhythmDrawable(rhythm, note));
    }

    private void updateTimeSignatureText() {
        int beats = mMetronomeView.getBeats();
        int note = mMetronomeView.getNote();
        // The pattern is filled with beats first and note second.
        mTimeSignatureText.setText(getString(R.string.metronome_time_signature_pattern, beats, note));
    }

    private void saveBeats(int beats) {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but a getSaved call made right after already
        // sees the new value.
        preferences.edit().putInt("PREFS_KEY_BEATS", beats).apply();
    }

    private void saveNote(int note) {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        preferences.edit().putInt("PREFS_KEY_NOTE", note).apply();
    }

    private void saveRhythm(RhythmResources.BeatNumber rhythm) {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        preferences.edit().putInt("PREFS_KEY_RHYTHM", rhythm.ordinal()).apply();
    }

    private void saveScheme(RhythmResources.BeatAccent[] scheme) {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        // A comma goes before every entry except the first, so ordinals 2, 0, 0 become "2,0,0"
        // with no trailing comma.
        StringBuilder schemeJson = new StringBuilder();
        for (RhythmResources.BeatAccent beat : scheme) {
            if (schemeJson.length() > 0) {
                schemeJson.append(",");
            }
            schemeJson.append(beat.ordinal());
        }
        preferences.edit().putString("PREFS_KEY_SCHEME", schemeJson.toString()).apply();
    }

    private void saveTempo(int tempo) {
        SharedPreferences preferences = requireContext().getSharedPreferences("Metronome", Context.MODE_PRIVATE);
        preferences.edit().putInt("PREFS_KEY_TEMPO", tempo).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        App.getAnalytics().logEvent("metronome_opened");

        View root = inflater.inflate(R.layout.fragment_metronome, container, false);
        // The bind must come first, since everything below goes through the bound fields.
        ButterKnife.bind(this, root);
        theme = AppPreferences.getCurrentTheme();
        mMetronomeView.setTheme(theme);
        mTempoView.setTheme(theme);
        // Tempo changes made in the tempo view reach the metronome view through setTempo.
        mTempoView.setListener(this::setTempo);
        root.setBackgroundColor(theme.mMetronomeBackgroundColorInt);
        mBottom.setBackgroundColor(theme.mMetronomeBackgroundAccentColorInt);
        mPlayPauseButton.setSupportBackgroundTintList(
                ColorStateList.valueOf(theme.mMetronomeAccentColorInt));
        mTimeSignatureText.setTextColor(theme.mMetronomeTextColorInt);
        ImageViewCompat.setImageTintList(mRhythmImage,
                ColorStateList.valueOf(theme.mMetronomeTextColorInt));

        // Each getter falls back to its default when nothing has been saved yet.
        mMetronomeView.setTimeSignature(getSavedBeats(), getSavedNote());
        mMetronomeView.setRhythm(getSavedRhythm());
        mMetronomeView.setScheme(getSavedScheme());
        mTempoView.setTempo(getSavedTempo(), false);

        // The three labels are read back from the metronome view, so they must be refreshed after
        // the restore above.
        updatePlayPauseIcon();
        updateTimeSignatureText();
        updateRhythmImage();

        // The loader is built only if the ad is enabled when the view is created. Loading starts
        // later in refreshAds from onResume, not here. A failed load leaves the container as the
        // layout set it, and refreshAds retries it.
        if (mAdViewContainer != null && AppPreferences.isShowMetronomeBottomNativeAd()) {
            adLoader = AdManager.createNativeAdLoader(getContext(), AdUnitIds.metronomeNativeAdUnitId,
                    new TemplateNativeAdHolder(mNativeAdView, theme),
                    new NativeAdLoader.NativeAdLoadListener() {
                        @Override
                        public void onNativeAdLoaded() {
                            // Only makes the slot visible. Pro status and the ad flag are checked
                            // again in refreshAds on the next resume.
                            mAdViewContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNativeAdFailedToLoad(LoadAdError error) {

                        }
                    });
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }

        // The null checks cover views that were never bound.
        if (mMetronomeView != null) {
            mMetronomeView.release();
        }
        if (mTempoView != null) {
            mTempoView.cancelAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tempo is saved from the tempo view. The other four values come from the metronome view.
        saveBeats(mMetronomeView.getBeats());
        saveNote(mMetronomeView.getNote());
        saveRhythm(mMetronomeView.getRhythm());
        saveScheme(mMetronomeView.getScheme());
        saveTempo(mTempoView.getTempo());
    }

    @Override
    public void onRhythmSelected(RhythmResources.BeatNumber rhythm) {
        mMetronomeView.setRhythm(rhythm);
        updateRhythmImage();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshAds();
    }

    @Override
    public void onTimeSignatureSelected(int beats, int note) {
        // The rhythm image is refreshed too, because the new time signature may change the note it
        // is drawn for.
        mMetronomeView.setTimeSignature(beats, note);
        updateTimeSignatureText();
        updateRhythmImage();
    }

    @OnClick(R.id.playPauseButton)
    void onClickStartTrialButton() {
        // Toggles on the view's own running flag, then updates the icon to match the new state.
        if (!mMetronomeView.isRunning()) {
            mMetronomeView.start();
        } else {
            mMetronomeView.stop();
        }
        updatePlayPauseIcon();
    }

    @OnClick(R.id.rhythmImage)
    void onRhythmClick() {
        // The dialog opens on the child fragment manager with the current rhythm and note. Its
        // choice comes back through onRhythmSelected.
        MetronomeRhythmDialog.newInstance(
                mMetronomeView.getRhythm(),
                mMetronomeView.getNote())
                .show(getChildFragmentManager(), null);
    }

    @OnClick(R.id.timeSignatureText)
    void onTimeSignatureClick() {
        // The dialog starts from the current beats and note, and its choice arrives in
        // onTimeSignatureSelected.
        MetronomeTimeSignatureDialog.newInstance(
                mMetronomeView.getBeats(),
                mMetronomeView.getNote())
                .show(getChildFragmentManager(), null);
    }
}

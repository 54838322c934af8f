/*
 * Builds the landing screen. onCreateView reads the current theme and remote config, then inflates
 * and binds the layout. It rounds the ad and go-pro outlines, fills the go-pro texts, tints the
 * views and sets up the native ad, hiding the go-pro elements when pro is unlocked. The ad
 * listener switches the ad slot between a progress bar, the loaded ad and a remove-ads button, and
 * onDestroyView destroys the loader so the next view builds a new one. Navigation clicks hand a
 * static method to App.showInterstitialThen, each ending in a MainActivity call, and the two
 * purchase clicks open the paywall with their own placement strings.
 */
package com.ralletix.dsp.datuner.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralletix.dsp.datuner.App;
import com.ralletix.dsp.datuner.activities.IapBaseActivity;
import com.ralletix.dsp.datuner.activities.MainActivity;
import com.ralletix.dsp.datuner.dialogs.VideoTutorialDialog;
import com.ralletix.dsp.datuner.utils.FileUtils;
import com.ralletix.dsp.datuner.utils.Theme;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ads.AdUnitIds;
import app.ads.BodyNativeAdHolder;
import app.prefs.AppPreferences;

import ads.AdManager;
import ads.NativeAdLoader;

/**
 * Landing screen with the navigation buttons, the go-pro block and a native ad slot. Every colour
 * comes from the theme read in onCreateView, and pro status decides whether the ad and go-pro views are
 * shown.
 */
public class LandingFragment extends Fragment {
    /**
     * Stays null if FirebaseRemoteConfig.getInstance() throws in onCreateView, and loadGoProText
     * checks for that.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Read again on every onCreateView, so a theme change appears the next time the view is
     * created. applyTheme, setupAds and the options menu all depend on it being set.
     */
    private Theme theme;
    /**
     * Null before the first setupAds and after onDestroyView. setupAds builds a loader only while
     * this is null.
     */
    private NativeAdLoader adLoader;

    /**
     * These fields are assigned by ButterKnife.bind in onCreateView, and the binding throws if any
     * id is missing from fragment_landing.
     */
    @BindView(com.cyrolin.dsp.datuna.R.id.root)
    View mRoot;
    @BindView(com.cyrolin.dsp.datuna.R.id.tuner)
    View mTuner;
    @BindView(com.cyrolin.dsp.datuna.R.id.tunerText)
    TextView mTunerText;
    @BindView(com.cyrolin.dsp.datuna.R.id.metronome)
    View mMetronome;
    @BindView(com.cyrolin.dsp.datuna.R.id.metronomeText)
    TextView mMetronomeText;
    @BindView(com.cyrolin.dsp.datuna.R.id.adViewContainer)
    ViewGroup mAdViewContainer;
    @BindView(com.cyrolin.dsp.datuna.R.id.adProgress)
    ProgressBar mAdProgress;
    @BindView(com.cyrolin.dsp.datuna.R.id.nativeAdView)
    NativeAdView mNativeAdView;
    @BindView(com.cyrolin.dsp.datuna.R.id.removeAdsButton)
    Button mRemoveAdsButton;
    @BindView(com.cyrolin.dsp.datuna.R.id.themes)
    View mThemes;
    @BindView(com.cyrolin.dsp.datuna.R.id.themesText)
    TextView mThemesText;
    @BindView(com.cyrolin.dsp.datuna.R.id.practice)
    View mPractice;
    @BindView(com.cyrolin.dsp.datuna.R.id.practiceText)
    TextView mPracticeText;
    @BindView(com.cyrolin.dsp.datuna.R.id.goProElements)
    View mGoProElements;
    @BindView(com.cyrolin.dsp.datuna.R.id.goPro)
    View mGoPro;
    @BindView(com.cyrolin.dsp.datuna.R.id.goProTitle)
    TextView mGoProTitle;
    @BindView(com.cyrolin.dsp.datuna.R.id.goProBody)
    TextView mGoProBody;
    /**
     * Read in pixels by the binding and used for the rounded outline of both the ad container and
     * the go-pro block.
     */
    @BindDimen(com.cyrolin.dsp.datuna.R.dimen.landing_buttons_corner_radius)
    int mCornerRadius;

    /**
     * Takes no arguments, because everything the screen shows is read from preferences when its
     * view is created.
     */
    public static LandingFragment newInstance() {
        return new LandingFragment();
    }

    /**
     * Needs theme to be set and the views to be bound, so it only runs after ButterKnife.bind in
     * onCreateView.
     */
    private void applyTheme() {
        mRoot.setBackgroundColor(theme.mLandingBackgroundColorInt);

        // Each of the four navigation buttons gets the same three colours: a background tint from
        // the button colour, a text colour, and a tint on the text view's compound drawables for
        // the icon.
        mTuner.setBackgroundTintList(ColorStateList.valueOf(theme.mLandingButtonColorInt));
        mTunerText.setTextColor(theme.mLandingButtonTextColorInt);
        TextViewCompat.setCompoundDrawableTintList(mTunerText, ColorStateList.valueOf(theme.mLandingButtonIconColorInt));

        mMetronome.setBackgroundTintList(ColorStateList.valueOf(theme.mLandingButtonColorInt));
        mMetronomeText.setTextColor(theme.mLandingButtonTextColorInt);
        TextViewCompat.setCompoundDrawableTintList(mMetronomeText, ColorStateList.valueOf(theme.mLandingButtonIconColorInt));

        // The ad slot and remove-ads button use the native ad background, accent and general
        // button colours rather than the landing button colours.
        mAdViewContainer.setBackgroundColor(theme.mNativeAdBackgroundColorInt);
        mAdProgress.setIndeterminateTintList(ColorStateList.valueOf(theme.mAccentColorInt));
        ViewCompat.setBackgroundTintList(mRemoveAdsButton, ColorStateList.valueOf(theme.mButtonColorInt));
        mRemoveAdsButton.setTextColor(theme.mButtonTextColorInt);

        mThemes.setBackgroundTintList(ColorStateList.valueOf(theme.mLandingButtonColorInt));
        mThemesText.setTextColor(theme.mLandingButtonTextColorInt);
        TextViewCompat.setCompoundDrawableTintList(mThemesText, ColorStateList.valueOf(theme.mLandingButtonIconColorInt));

        mPractice.setBackgroundTintList(ColorStateList.valueOf(theme.mLandingButtonColorInt));
        mPracticeText.setTextColor(theme.mLandingButtonTextColorInt);
        TextViewCompat.setCompoundDrawableTintList(mPracticeText, ColorStateList.valueOf(theme.mLandingButtonIconColorInt));
    }

    /**
     * If getting the remote config failed in onCreateView, this returns and the go-pro texts keep what the
     * layout gave them. Both strings go through Html.fromHtml, so markup in the config or resource
     * is rendered.
     */
    private void loadGoProText() {
        if (remoteConfig == null)
            return;

        String string = FileUtils.getStringConfigOrResource(requireContext(), remoteConfig, "landing_go_pro_title_text", com.cyrolin.dsp.datuna.R.string.landing_go_pro_title);
        mGoProTitle.setText(Html.fromHtml(string));
        string = FileUtils.getStringConfigOrResource(requireContext(), remoteConfig, "landing_go_pro_body_text", com.cyrolin.dsp.datuna.R.string.landing_go_pro_body);
        mGoProBody.setText(Html.fromHtml(string));
    }

    /**
     * These open methods are static so the method references passed to App.showInterstitialThen
     * hold no reference to this fragment. They reach the screen through MainActivity.getInstance()
     * rather than this fragment's activity.
     */
    private static void openMetronome() {
        MainActivity.getInstance().showMetronome();
    }

    private static void openSettings() {
        MainActivity.getInstance().showSettings();
    }

    private static void openPractice() {
        MainActivity.getInstance().showPracticeSessions();
    }

    private static void openThemes() {
        MainActivity.getInstance().showThemes();
    }

    private static void openTuner() {
        MainActivity.getInstance().showTuner(false);
    }

    /**
     * The cast throws ClassCastException unless the object from requireActivity() is an
     * IapBaseActivity. The placement string is passed to the paywall as is.
     */
    private void launchPurchase(String placement) {
        IapBaseActivity activity = (IapBaseActivity) requireActivity();
        activity.showGoProPaywall(placement);
    }

    /**
     * The loader is built once and kept until onDestroyView clears it. A non-empty ad unit from preferences
     * takes precedence over AdUnitIds.landingNativeAdUnitId.
     */
    private void setupAds() {
        if (adLoader == null) {
            String adUnitId = AppPreferences.getLandingNativeAdUnit();
            if (TextUtils.isEmpty(adUnitId)) {
                adUnitId = AdUnitIds.landingNativeAdUnitId;
            }
            // The listener picks what the slot shows once a load ends. On success the ad view is
            // shown, and on failure the remove-ads button is shown; both hide the progress bar. If
            // pro was unlocked meanwhile, both callbacks return at once and leave the views as
            // they are.
            adLoader = AdManager.createNativeAdLoader(getContext(), adUnitId,
                    new BodyNativeAdHolder(mNativeAdView, theme),
                    new NativeAdLoader.NativeAdLoadListener() {
                        @Override
                        public void onNativeAdLoaded() {
                            if (AppPreferences.isProUnlocked()) {
                                return;
                            }
                            mAdViewContainer.setVisibility(View.VISIBLE);
                            mAdProgress.setVisibility(View.GONE);
                            mNativeAdView.setVisibility(View.VISIBLE);
                            mRemoveAdsButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNativeAdFailedToLoad(LoadAdError error) {
                            if (AppPreferences.isProUnlocked()) {
                                return;
                            }
                            mAdViewContainer.setVisibility(View.VISIBLE);
                            mAdProgress.setVisibility(View.GONE);
                            mNativeAdView.setVisibility(View.GONE);
                            mRemoveAdsButton.setVisibility(View.VISIBLE);
                        }
                    });
        }
        // A null result from createNativeAdLoader is treated like pro or a disabled ad: the whole
        // slot is hidden.
        if (AppPreferences.isProUnlocked() || !AppPreferences.isShowLandingNativeAd() || adLoader == null) {
            mAdViewContainer.setVisibility(View.GONE);
        } else {
            // Only a loader in state NONE starts a request, showing the progress bar alone until a
            // listener callback arrives. In any other state the views are left as the listener
            // last set them.
            if (adLoader.getState() == NativeAdLoader.LoadState.NONE) {
                mAdViewContainer.setVisibility(View.VISIBLE);
                mAdProgress.setVisibility(View.VISIBLE);
                mNativeAdView.setVisibility(View.GONE);
                mRemoveAdsButton.setVisibility(View.GONE);
                adLoader.loadAd();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Both icons are tinted from theme, which is set in onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.cyrolin.dsp.datuna.R.menu.landing_fragment, menu);

        // Both toolbar items take the same icon colour. findItem looks them up in the
        // landing_fragment menu just inflated.
        MenuItemCompat.setIconTintList(menu.findItem(com.cyrolin.dsp.datuna.R.id.tutorial), ColorStateList.valueOf(theme.mToolbarIconColorInt));
        MenuItemCompat.setIconTintList(menu.findItem(com.cyrolin.dsp.datuna.R.id.settings), ColorStateList.valueOf(theme.mToolbarIconColorInt));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Logged on every view creation, not once per fragment instance.
        App.getAnalytics().logEvent("landing_opened");

        // Must be set before applyTheme and setupAds, because the native ad holder receives this
        // theme.
        theme = AppPreferences.getCurrentTheme();

        // A failure is only printed. The screen is still built, and the go-pro texts keep the
        // layout's strings.
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        View root = inflater.inflate(com.cyrolin.dsp.datuna.R.layout.fragment_landing, container, false);
        // Binding must come before every step below, since they all touch the bound fields.
        ButterKnife.bind(this, root);

        FileUtils.setRoundedOutline(mAdViewContainer, mCornerRadius);
        FileUtils.setRoundedOutline(mGoPro, mCornerRadius);

        // loadGoProText and applyTheme touch different views, so their order does not matter. Both
        // must run after the bind.
        loadGoProText();
        applyTheme();

        setupAds();

        // Pro status is checked only here, so the go-pro block stays visible until the view is
        // recreated after an unlock.
        if (AppPreferences.isProUnlocked()) {
            mGoProElements.setVisibility(View.GONE);
        }

        // The interstitial is kept only for non-pro users with the landing interstitial enabled.
        // In every other case it is released.
        if (!AppPreferences.isProUnlocked() && AppPreferences.isShowLandingInterstitial()) {
            App.ensureInterstitialAd();
        } else {
            App.releaseInterstitialAd();
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The loader's listener and holder refer to this view's widgets. It is destroyed and
        // nulled here so the next onCreateView builds one for the new views.
        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == com.cyrolin.dsp.datuna.R.id.tutorial) {
            // The tutorial dialog opens straight away on the child fragment manager, while
            // settings goes through showInterstitialThen.
            VideoTutorialDialog.newInstance().show(getChildFragmentManager(), null);
        } else if (id == com.cyrolin.dsp.datuna.R.id.settings) {
            App.showInterstitialThen(requireActivity(), LandingFragment::openSettings);
        }
        // Handled items still fall through to super, and its return value is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @OnClick(com.cyrolin.dsp.datuna.R.id.goPro)
    void onGoProClick() {
        // Placement "lnd_try_pro" marks the go-pro block; the remove-ads button passes
        // "lnd_remove_ads" instead.
        launchPurchase("lnd_try_pro");
    }

    @OnClick(com.cyrolin.dsp.datuna.R.id.metronome)
    void onMetronomeClick() {
        // The four navigation handlers are alike: each hands the current activity and one static
        // open method to App.showInterstitialThen.
        App.showInterstitialThen(requireActivity(), LandingFragment::openMetronome);
    }

    @OnClick(com.cyrolin.dsp.datuna.R.id.practice)
    void onPracticeClick() {
        App.showInterstitialThen(requireActivity(), LandingFragment::openPractice);
    }

    @OnClick(com.cyrolin.dsp.datuna.R.id.removeAdsButton)
    void onRemoveAdsButtonClick() {
        launchPurchase("lnd_remove_ads");
    }

    @OnClick(com.cyrolin.dsp.datuna.R.id.themes)
    void onThemesClick() {
        App.showInterstitialThen(requireActivity(), LandingFragment::openThemes);
    }

    @OnClick(com.cyrolin.dsp.datuna.R.id.tuner)
    void onTunerClick() {
        App.showInterstitialThen(requireActivity(), LandingFragment::openTuner);
    }
}

/*
 * Shows a full-screen onboarding offer whose colors, texts and images come from Firebase Remote
 * Config, and keeps a progress bar up until billing reports both its products and its prices.
 * onCreate marks the screen as seen, starts billing and applies the config. The billing callbacks
 * set pricesFetched and productsReady, and showContentIfReady reveals the content only once both
 * are true. A premium state, seen in onPurchaseVerified or onResume, or a tap on the close button
 * sends the user to PromptForPermissionsActivity. Leaving the screen in any other way ends the
 * activity in onStop.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.m_2;

import butterknife.BindView;
import butterknife.OnClick;

import com.ralletix.dsp.datuner.iap.IapManager;
import com.ralletix.dsp.datuner.utils.Analytics;
import com.ralletix.dsp.datuner.utils.GlideRequest;
import com.cyrolin.dsp.datuna.R;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.OneSignal;

public class NueGifActivity extends IapBaseActivity {

    @BindView
    View mContent;

    @BindView
    View mContentElements;

    @BindView
    ImageView mBackground;

    @BindView
    ImageView mImage;

    @BindView
    TextView mPrimaryText;

    @BindView
    TextView mSecondaryText;

    @BindView
    Button mStartTrialButton;

    @BindView
    TextView mBottomText;

    @BindView
    ImageView mCloseButton;

    @BindView
    View mProgressBar;

    /**
     * Guards the premium branch so that the analytics and navigation run once, even though both
     * onPurchaseVerified and onResume check for premium.
     */
    private boolean trialStarted;
    /**
     * Set only by the trial button, so the trial events are logged only when the trial came from
     * this screen's button and not when premium was already active.
     */
    private boolean startTrialClicked;
    private boolean pricesFetched;
    private boolean productsReady;
    /**
     * Read from remote config in applyRemoteConfig and used only by showContent.
     */
    private boolean hideCancelAnytime;

    /**
     * True by default, so leaving by any other route ends the activity in onStop. Each deliberate
     * navigation clears it first, so onStop does not send the ClosedWithoutLeavingNue tag.
     */
    private boolean shouldFinishOnStop = true;


    @OnClick
    void onClickCloseButton() {
        Analytics.logEvent("nue_clicked_close_button");
        // Cleared before navigating, because onStop runs once the permissions screen covers this
        // one.
        shouldFinishOnStop = false;
        goToPermissions();
    }

    @OnClick
    void onClickStartTrialButton() {
        // Set before launching the purchase, so the premium checks can attribute the trial to this
        // button.
        startTrialClicked = true;
        Analytics.logEvent("nue_clicked_start_trial_button");
        launchPurchaseFlow(IapManager.getTrialSku());
    }

    private void goToPermissions() {
        startActivity(PromptForPermissionsActivity.createIntent(this));
        // Finishing removes the offer from the back stack, so returning from the permissions
        // screen does not show it again.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The layout flags below draw content behind the system bars. These margins push the
            // close button below the status bar and the bottom text above the navigation bar. The
            // insets are returned unconsumed.
            mContent.setOnApplyWindowInsetsListener((v, insets) -> {

                ConstraintLayout.LayoutParams closeButtonLayoutParams = (ConstraintLayout.LayoutParams) mCloseButton.getLayoutParams();
                closeButtonLayoutParams.topMargin = insets.getSystemWindowInsetTop();
                mCloseButton.setLayoutParams(closeButtonLayoutParams);

                ConstraintLayout.LayoutParams bottomTextLayoutParams = (ConstraintLayout.LayoutParams) mBottomText.getLayoutParams();
                bottomTextLayoutParams.bottomMargin = insets.getSystemWindowInsetBottom();
                mBottomText.setLayoutParams(bottomTextLayoutParams);

                return insets;
            });
            // Triggers the listener for the current insets, so the margins are set without waiting
            // for the next inset change.
            mContent.requestApplyInsets();
            mContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Records the seen flag in a private preferences file. apply writes it in the background.
        SharedPreferences sp = getSharedPreferences("NueGifActivity", MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("PREFS_KEY_HAS_SEEN", true);
        e.apply();

        Analytics.logEvent("nue_opened");
        TunerActivity.setShouldShowNue(this, false);
        TunerActivity.setShouldShowUpsell(this, false);

        // Billing starts first. applyRemoteConfig uses the values available right now, and
        // onPricesFetched runs it again when billing is connected, so values present by then are
        // applied before the content becomes visible.
        setUpBilling();

        applyRemoteConfig();

        fetchRemoteConfig();
    }

    /**
     * Each setting is read by key together with a resource fallback. The method can run more than
     * once, since every call just overwrites the same view properties and hideCancelAnytime.
     */
    private void applyRemoteConfig() {

        FirebaseRemoteConfig remoteConfig = getRemoteConfig();

        // setStatusBarColor exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = m_2.h(this, remoteConfig, "nue3_status_bar_color", android.R.color.black);
            getWindow().setStatusBarColor(statusBarColor);
        }

        int backgroundColor = m_2.h(this, remoteConfig, "nue3_background_color", android.R.color.black);
        mContent.setBackgroundColor(backgroundColor);

        String backgroundUrl = remoteConfig.getString("nue3_background_url");
        // Remote config returns an empty string for a missing key, so an unset background URL
        // falls back to the default GIF URL from string resources.
        if (!TextUtils.isEmpty(backgroundUrl)) {
            RequestBuilder backgroundRequest = m_2.r(this).k();
            backgroundRequest.load(backgroundUrl);
            ((GlideRequest) backgroundRequest).t0().into(mBackground);
        } else {
            m_2.r(this)
                    .load(getString(R.string.nue_default_gif_url))
                    .t0()
                    .into(mBackground);
        }

        String imageUrl = remoteConfig.getString("nue3_image_url");
        if (!TextUtils.isEmpty(imageUrl)) {
            RequestBuilder imageRequest = m_2.r(this).k();
            imageRequest.load(imageUrl);
            ((GlideRequest) imageRequest).u0().into(mImage);
        } else {
            // With no remote image URL, the bundled drawable is shown.
            mImage.setImageResource(R.drawable.nue3_image);
        }

        String title = m_2.i(this, remoteConfig, "nue3_title", R.string.up_sell_nue_gif_title);
        mPrimaryText.setText(title);
        int titleColor = m_2.h(this, remoteConfig, "nue3_title_color", android.R.color.white);
        mPrimaryText.setTextColor(titleColor);

        String subtitle = m_2.i(this, remoteConfig, "nue3_subtitle", R.string.up_sell_nue_gif_paragraph);
        mSecondaryText.setText(subtitle);
        int subtitleColor = m_2.h(this, remoteConfig, "nue3_subtitle_color", android.R.color.white);
        mSecondaryText.setTextColor(subtitleColor);

        String buttonText = m_2.i(this, remoteConfig, "nue3_button_text", R.string.free_trial_button);
        mStartTrialButton.setText(buttonText);
        int buttonColor = m_2.h(this, remoteConfig, "nue3_button_color", R.color.feature_blue);
        // The tint is applied to the existing background drawable rather than replacing it with a
        // flat color, so the button keeps its shape.
        DrawableCompat.setTint(mStartTrialButton.getBackground(), buttonColor);
        int buttonTextColor = m_2.h(this, remoteConfig, "nue3_button_text_color", R.color.button_text);
        mStartTrialButton.setTextColor(buttonTextColor);

        int closeButtonColor = m_2.h(this, remoteConfig, "nue3_close_button_color", android.R.color.white);
        b.g.a_2.w(mCloseButton, ColorStateList.valueOf(closeButtonColor));

        String cancelAnytime = m_2.i(this, remoteConfig, "nue3_cancel_anytime", R.string.no_commitment_cancel_anytime);
        mBottomText.setText(cancelAnytime);
        int cancelAnytimeTextColor = m_2.h(this, remoteConfig, "nue3_cancel_anytime_text_color", R.color.secondary_text);
        mBottomText.setTextColor(cancelAnytimeTextColor);

        String cancelAnytimeHide = remoteConfig.getString("nue3_cancel_anytime_hide");
        // Only the exact string "true" hides the text. For example, "TRUE", "yes" or an empty
        // value all leave hideCancelAnytime false.
        hideCancelAnytime = TextUtils.isEmpty(cancelAnytimeHide) ? false : cancelAnytimeHide.equals("true");
    }

    @Override
    protected void onInitFinished(boolean connected) {
        if (connected) {
            return;
        }
        productsReady = true;
        showContentIfReady();
    }

    @Override
    protected void onInitFailed(boolean connected) {
        // Failure still counts as ready, so the screen is not left on the progress bar when
        // billing cannot start.
        productsReady = true;
        showContentIfReady();
    }

    @Override
    protected void onPurchaseVerified() {
        // The trialStarted check makes this branch run only once, shared with onResume.
        if (!trialStarted && IapManager.isPremium()) {
            trialStarted = true;

            if (startTrialClicked) {
                Analytics.logEvent("started_free_trial");
                Analytics.logEvent("started_free_trial_from_nue");
            }

            // Cleared so that onStop, which runs after the permissions screen opens, does not send
            // the closed tag.
            shouldFinishOnStop = false;

            goToPermissions();
        }
    }

    @Override
    protected void onPricesFetched(boolean connected) {
        // Set whether or not billing is connected. The config is reapplied only in the connected
        // case.
        pricesFetched = true;
        if (connected) {
            applyRemoteConfig();
        }
        showContentIfReady();
    }

    private void showContentIfReady() {
        // Billing callbacks can arrive after the activity has begun finishing.
        if (isFinishing()) {
            return;
        }

        // For example, if prices arrive first, pricesFetched is true and productsReady is false,
        // so nothing happens. The later product callback then sets productsReady, and the content
        // is shown.
        if (pricesFetched && productsReady) {
            // Posting with a 1 ms delay defers showContent to a later main-thread message, so
            // isFinishing is checked again when it runs. If this is reached more than once,
            // showContent only repeats the same visibility changes.
            mBottomText.postDelayed(() -> {
                if (isFinishing()) {
                    return;
                }
                showContent();
            }, 1);
        }
    }

    private void showContent() {
        mProgressBar.setVisibility(View.GONE);
        mContentElements.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the text's layout space, so the other elements do not
        // shift.
        mBottomText.setVisibility(hideCancelAnytime ? View.INVISIBLE : View.VISIBLE);
    }

    // Prevent from cancelling back
    @Override
    public void onBackPressed() {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_nue_gif;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This covers returning to the screen with premium already set, for example after the
        // purchase flow. Whichever of this method and onPurchaseVerified runs first sets
        // trialStarted and does the logging and navigation.
        if (IapManager.isPremium()) {
            if (!trialStarted) {
                trialStarted = true;

                if (startTrialClicked) {
                    Analytics.logEvent("started_free_trial");
                    Analytics.logEvent("started_free_trial_from_nue");
                }

                shouldFinishOnStop = false;

                goToPermissions();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A rotation or other configuration change recreates the activity, so it must not count as
        // leaving.
        if (isChangingConfigurations()) {
            return;
        }

        // This is reached when the user leaves some other way, for example with the home button.
        // The flag is reset before the user is tagged and the activity is finished.
        if (shouldFinishOnStop) {
            shouldFinishOnStop = false;
            OneSignal.sendTag("ClosedWithoutLeavingNue", "true");
            finish();
        }
    }
}

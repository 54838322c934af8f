/*
 * Looks up the named theme through ThemeManager on creation, then fills the title, decides whether
 * the buy button shows and loads a preview with Glide. The buy button is checked again whenever
 * purchases report ready. The same extra key carries the theme name both in the request and in the
 * result.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.ThemeManager;
import com.cyrolin.dsp.datuna.R;

import java.io.IOException;

import app.tuner.dsp.AppLog;

/**
 * Shows a theme's title and preview. Apply returns the theme's name under EXTRA_THEME_NAME; a paid
 * theme that is not unlocked also offers the themes purchase.
 */
public class ApplyThemeActivity extends ThemedActivity {

    /**
     * Used both for the incoming name and for the result handed back on Apply.
     */
    public static final String EXTRA_THEME_NAME = "EXTRA_THEME_NAME";
    private static final String EXTRA_UNLOCKED = "EXTRA_UNLOCKED";

    TextView mTitleTextView;
    ImageView mPreviewImage;
    View mPreviewProgress;
    View mCloseButton;
    Button mBuyButton;
    Button mApplyThemeButton;

    /**
     * Null until onCreate has loaded it, and it stays null if that load fails.
     */
    private Theme theme;

    /**
     * unlocked: the caller knows the theme may be used, so no purchase is offered.
     */
    public static Intent createIntent(Context context, boolean unlocked, Theme theme) {
        Intent intent = new Intent(context, ApplyThemeActivity.class);
        intent.putExtra(EXTRA_UNLOCKED, unlocked);
        // Only the name travels; onCreate looks the theme up again by that name.
        intent.putExtra(EXTRA_THEME_NAME, theme.mName);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_apply_theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(EXTRA_THEME_NAME);
        try {
            // If the load fails, the screen finishes without setResult, so the caller gets the
            // default RESULT_CANCELED.
            theme = ThemeManager.getInstance(this).getTheme(name);
        } catch (IOException e) {
            AppLog.errorWithThrowable(getClass().getName(), String.format("Could not load theme %s!", name), e);
            finish();
            return;
        }
        mTitleTextView.setText(theme.mTitle);
        updateBuyButton();
        // The showcase image is preferred, and the preview image is used only when there is none.
        Glide.with(this)
                .load(theme.mShowcaseImageUri != null ? theme.mShowcaseImageUri : theme.mPreviewImageUri)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        mPreviewProgress.setVisibility(View.GONE);
                        // Returning false lets Glide go on with its own failure handling; only the
                        // spinner is hidden here.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mPreviewProgress.setVisibility(View.GONE);
                        // Returning false lets Glide put the drawable into mPreviewImage itself.
                        return false;
                    }
                })
                .into(mPreviewImage);
    }

    private void updateBuyButton() {
        // All three must hold for the button to show. For example, with no unlocked extra, an IAP
        // id and themes still locked, it is visible; if any one fails, it is gone. A null or empty
        // IAP id never shows it.
        boolean locked = !getIntent().getBooleanExtra(EXTRA_UNLOCKED, false)
                && !TextUtils.isEmpty(theme.mIapId) && !isThemesUnlocked();
        mBuyButton.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPurchasesReady(boolean success) {
        super.onPurchasesReady(success);
        // Purchases may report before onCreate has loaded the theme, or after that load has
        // failed.
        if (theme != null) {
            updateBuyButton();
        }
    }

    void onCloseButtonClicked() {
        // The caller receives no theme name with this result.
        setResult(RESULT_CANCELED);
        finish();
    }

    void onBuyButtonClicked() {
        showThemesPurchaseDialog();
    }

    void onApplyThemeButtonClicked() {
        // The caller reads the chosen theme back under EXTRA_THEME_NAME.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_THEME_NAME, theme.mName));
        finish();
    }
}

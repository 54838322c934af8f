/*
 * Flow goes from onCreate, which loads the named theme and fades in a progress indicator, to a
 * worker thread that prepares the theme, then back to the UI thread to show the background and
 * hand over to MainActivity. The progress tint comes from the requested theme, while the
 * background color and image come from the theme currently saved in AppPreferences.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;

import app.tuner.dsp.AppLog;

import app.prefs.AppPreferences;

import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.ThemeManager;
import com.cyrolin.dsp.datuna.R;

import java.io.IOException;

/**
 * Shows the current theme's background and a progress indicator while the
 * selected theme is prepared, then opens the main activity.
 */

public class PreStartActivity extends ThemedActivity {

    @BindView(R.id.background) ImageView mBackground;
    @BindView(R.id.progress) ProgressBar mProgress;
    @BindView(R.id.content) View mContent;

    /**
     * With no intent or no extra, the empty string is returned and passed to getTheme as is.
     */
    private String getThemeName() {
        if (getIntent() != null && getIntent().hasExtra("EXTRA_THEME_NAME")) {
            return getIntent().getStringExtra("EXTRA_THEME_NAME");
        }
        return "";
    }

    /**
     * Runs on the worker thread started in onCreate, so prepareForUse blocks only that thread
     * before control returns to the UI thread.
     */
    private void prepareThemeInBackground(Theme theme) {
        theme.prepareForUse(this);
        runOnUiThread(this::showBackground);
    }

    /**
     * If onCreate already showed a background, it is left as it is; otherwise a bitmap produced by
     * preparation fades in over the short animation time. openMain is called in both cases, so the
     * fade may still be running when MainActivity starts.
     */
    private void showBackground() {
        if (mBackground.getVisibility() != View.VISIBLE) {
            Bitmap bmp = AppPreferences.getCurrentTheme().mBackgroundImage;
            if (bmp != null) {
                mBackground.setImageDrawable(new BitmapDrawable(getResources(), bmp));
                mBackground.setAlpha(0.0f);
                mBackground.setVisibility(View.VISIBLE);
                mBackground.animate().cancel();
                int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                mBackground.animate().alpha(1.0f).setDuration(duration);
            }
        }
        openMain();
    }

    /**
     * Zero transition animations make the switch to MainActivity unanimated, and MainActivity's
     * clear-task intent removes this activity along with finish.
     */
    private void openMain() {
        startActivity(MainActivity.createIntent(this));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_pre_start;
    }

    /**
     * Only the theme's name travels in the intent, and onCreate loads the theme again through
     * ThemeManager.
     */
    public static Intent createIntentWithTheme(Context context, Theme theme) {
        Intent i = new Intent(context, PreStartActivity.class);
        i.putExtra("EXTRA_THEME_NAME", theme.mName);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String themeName = getThemeName();
        Theme theme;
        // If the theme can't be loaded, the activity finishes without opening MainActivity.
        try {
            theme = ThemeManager.getInstance(this).getTheme(themeName);
        } catch (IOException e) {
            AppLog.errorWithThrowable(getClass().getName(), String.format("Could not load theme '%s'!", themeName), e);
            finish();
            return;
        }

        mProgress.setIndeterminateTintList(ColorStateList.valueOf(theme.mAccentColorInt));
        mContent.setBackgroundColor(AppPreferences.getCurrentTheme().mBackgroundColorInt);

        Bitmap bmp = AppPreferences.getCurrentTheme().mBackgroundImage;
        if (bmp != null) {
            mBackground.setImageDrawable(new BitmapDrawable(getResources(), bmp));
            mBackground.setVisibility(View.VISIBLE);
        }

        // The indicator starts visible but transparent and fades in only after the long animation
        // delay, so a quick preparation can finish before it appears.
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setAlpha(0.0f);
        mProgress.animate().cancel();
        int delay = getResources().getInteger(android.R.integer.config_longAnimTime);
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgress.animate().setStartDelay(delay).alpha(1.0f).setDuration(duration);


        // Preparation runs off the UI thread; the lambda can capture theme because it is assigned
        // once.
        new Thread(() -> prepareThemeInBackground(theme)).start();
    }
}

/*
 * Shows a progress screen while a named theme is loaded and applied, then opens the tuner screen.
 * createIntent stores the theme's name as an extra, and onCreate reads it back and loads the Theme
 * through ThemeLoader's shared instance. If loading throws IOException, the error is logged and
 * the activity finishes. Otherwise a progress bar fades in while theme.apply runs on a background
 * thread. Once apply returns, the UI thread starts TunerActivity and finishes this one.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralletix.dsp.logging.ErrorLog;
import com.ralletix.dsp.datuner.utils.Theme;
import com.ralletix.dsp.datuner.utils.ThemeLoader;
import com.cyrolin.dsp.datuna.R;

import java.io.IOException;

public class ThemePreparingActivity extends AppCompatActivity {
    public static Intent createIntent(Context context, Theme theme) {
        Intent intent = new Intent(context, ThemePreparingActivity.class);
        intent.putExtra("EXTRA_THEME_NAME", theme.name);
        return intent;
    }

    @BindView(R.id.progressBar)
    View mProgressBar;

    private String getThemeName() {
        if (getIntent() != null && getIntent().hasExtra("EXTRA_THEME_NAME")) {
            return getIntent().getStringExtra("EXTRA_THEME_NAME");
        }
        // A missing intent or extra yields an empty name, which is still passed to loadTheme.
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_preparing);
        // Binding has to follow setContentView so that mProgressBar is found in the inflated
        // layout.
        ButterKnife.bind(this);

        final String themeName = getThemeName();
        final Theme theme;
        try {
            theme = ThemeLoader.getInstance(this).loadTheme(themeName);
        } catch (IOException e) {
            ErrorLog.log(getClass().getName(), String.format("Could not load theme '%s'!", themeName), e);
            finish();
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        // The bar starts visible but fully transparent, any running animation is cancelled, and it
        // fades to opaque over shortAnimTime after a longAnimTime delay, so a quick apply can
        // finish before it ever shows.
        mProgressBar.setAlpha(0.0f);
        mProgressBar.animate().cancel();
        int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgressBar.animate().setStartDelay(longAnimTime).alpha(1.0f).setDuration(shortAnimTime);

        // Apply the theme off the UI thread, then open the tuner.
        new Thread(new Runnable() {
            @Override
            public void run() {
                theme.apply(ThemePreparingActivity.this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(TunerActivity.createIntent(ThemePreparingActivity.this));
                        // Finishing keeps this screen out of the back stack, so Back from the
                        // tuner does not return here.
                        finish();
                    }
                });
            }
        }).start();
    }
}

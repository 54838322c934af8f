/*
 * Base activity that reads the saved theme in onCreate and colours the status bar with its dark
 * primary colour. applyTheme writes the theme's flat, in-tune and sharp colours both to the
 * default SharedPreferences and into DspParams, then stores the theme as current.
 */
package com.ralletix.dsp.datuner.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppPreferences;
import app.tuner.dsp.DspParams;

import com.ralletix.dsp.datuner.utils.Theme;

public abstract class ThemedActivity extends IapBaseActivity {

    private Theme theme;

    // Bound by ThemedActivity_ViewBinding when a layout has them.
    Toolbar mToolbar;
    View mToolbarArrow;
    View mWalkthroughTargetToolbar;

    //Helper method to apply a Theme object to a Context, updating SharedPrefs
    //and the DSP engine parameters
    public void applyTheme(Context context, DspParams params, Theme newTheme)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //apply the theme colours
        int flatColour = newTheme.mFlatColorInt;
        // All three keys share the "app_config" group; only index differs: 4 for flat, 16 for
        // in-tune, 3 for sharp.
        DspParams.ParamKey key = new DspParams.ParamKey("app_config", 4);
        key.index = 4;
        final SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
            // Colours are stored as decimal strings, so opaque red 0xFFFF0000 is saved as
            // "-65536".
            editor.putString("GKEY_COLOUR_FLAT", Integer.toString(flatColour));
            params.setInt(key, flatColour);
            editor.apply();
        }

        int inTuneColour = newTheme.mInTuneColorInt;
        DspParams.ParamKey keyTuned = new DspParams.ParamKey("app_config", 4);
        keyTuned.index = 16;
        final SharedPreferences.Editor editTuned = prefs.edit();
        if(editTuned != null) {
            editTuned.putString("GKEY_COLOUR_INTUNE", Integer.toString(inTuneColour));
            params.setInt(keyTuned, inTuneColour);
            editTuned.apply();
        }

        int sharpColour = newTheme.mSharpColorInt;
        DspParams.ParamKey keySharp = new DspParams.ParamKey("app_config", 4);
        keySharp.index = 3;
        final SharedPreferences.Editor editSharp = prefs.edit();
        if(editSharp != null) {
            editSharp.putString("GKEY_COLOUR_SHARP", Integer.toString(sharpColour));
            params.setInt(keySharp, sharpColour);
            editSharp.apply();
        }

        // Stored last, after preferences and DSP parameters already hold the new colours.
        AppPreferences.setCurrentTheme(newTheme);
    }

    protected void initTheme()
    {
        // Must come before applyWindowTheme, which reads this field.
        theme = AppPreferences.getCurrentTheme();
        applyWindowTheme();
    }

    protected void applyWindowTheme()
    {
        Window window = getWindow();
        // Android only applies a status bar colour while the window draws its own system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(theme.mPrimaryDarkColorInt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
    }
}

/*
 * Binds ThemePreparingActivity's progress bar from the source view, requiring R.id.progressBar to
 * exist, and nulls the field again on unbind.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;

public class ThemePreparingActivity_ViewBinding implements Unbinder {
    private ThemePreparingActivity target;

    public ThemePreparingActivity_ViewBinding(ThemePreparingActivity target, View source) {
        this.target = target;

        target.mProgressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    }

    @Override
    public void unbind() {
        ThemePreparingActivity target = this.target;
        // Because target is cleared below, a second unbind finds it null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProgressBar = null;
    }
}

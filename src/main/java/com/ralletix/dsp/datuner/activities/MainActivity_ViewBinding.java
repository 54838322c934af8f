/*
 * Fills MainActivity's root and toolbar fields from the inflated view; findRequiredView fails if
 * an id is absent, and the typed lookup also fails if the toolbar view is not a Toolbar. unbind
 * clears the target first, so a second call does nothing, and then nulls both fields.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
        target.mToolbar =
                Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        this.target = null;
        if (target != null) {
            target.mRoot = null;
            target.mToolbar = null;
        }
    }
}

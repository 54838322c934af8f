/*
 * Looks up the progress bar and themes list in an inflated layout and stores them in a
 * ThemesFragment; unbind clears only the fragment reference.
 */
package com.ralletix.dsp.datuner.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;


public class ThemesFragment_ViewBinding implements Unbinder {
  private ThemesFragment target;

  public ThemesFragment_ViewBinding(ThemesFragment target, View source) {
    this.target = target;

    // Each lookup is required, so a missing id makes Butter Knife throw an exception with this
    // description.
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mThemesList = Utils.findRequiredViewAsType(source, R.id.themesList, "field 'mThemesList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    target = null;
  }
}

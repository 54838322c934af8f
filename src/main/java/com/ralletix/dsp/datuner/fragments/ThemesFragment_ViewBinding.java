package com.ralletix.dsp.datuner.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;

import binding.ViewFinder;

/**
 * Binds the progress bar and theme grid that ThemesFragment uses. Both ids must exist in source.
 */
public class ThemesFragment_ViewBinding implements Unbinder {
  private ThemesFragment target;

  public ThemesFragment_ViewBinding(ThemesFragment target, View source) {
    this.target = target;

    target.mProgress = ViewFinder.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mThemesList = ViewFinder.findRequiredViewAsType(source, R.id.themesList, "field 'mThemesList'", RecyclerView.class);
  }
}

/*
 * Finds the content, background and progress views of a PreStartActivity layout in a source view
 * and stores them in the activity's mContent, mBackground and mProgress fields. unbind later
 * clears those fields. Each Butter Knife lookup fails if its id is missing from the source view.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;

import butterknife.internal.Utils;

public class PreStartActivity_ViewBinding implements Unbinder {
  private PreStartActivity target;

  public PreStartActivity_ViewBinding(PreStartActivity target, View source) {
    this.target = target;

    target.mContent = Utils.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mBackground = Utils.findRequiredViewAsType(source, com.cyrolin.dsp.datuna.R.id.background, "field 'mBackground'", ImageView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, com.cyrolin.dsp.datuna.R.id.progress, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    PreStartActivity target = this.target;
    // A second unbind throws instead of running again. target is nulled first, so this binding no
    // longer holds the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContent = null;
    target.mBackground = null;
    target.mProgress = null;
  }
}

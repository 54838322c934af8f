/*
 * Wires ThemedActivity's toolbar views from a source view and clears all three fields on unbind.
 */
package com.ralletix.dsp.datuner.activities;

import androidx.appcompat.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;

public class ThemedActivity_ViewBinding implements Unbinder {
  private ThemedActivity target;

  public ThemedActivity_ViewBinding(ThemedActivity target, View source) {
    this.target = target;

    // The toolbar is required and type-checked, but the arrow and walkthrough target use plain
    // findViewById, so they stay null when the layout lacks them.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mToolbarArrow = source.findViewById(R.id.toolbarArrow);
    target.mWalkthroughTargetToolbar = source.findViewById(R.id.walkthroughTargetToolbar);
  }

  @Override
  public void unbind() {
    ThemedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind throw.
    this.target = null;

    target.mToolbar = null;
    target.mToolbarArrow = null;
    target.mWalkthroughTargetToolbar = null;
  }
}

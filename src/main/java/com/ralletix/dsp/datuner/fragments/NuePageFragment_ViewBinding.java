/*
 * Fills NuePageFragment's four view fields by looking up ids in the inflated view. Each lookup
 * throws, naming the field, if its id is missing or has the wrong view type.
 */
package com.ralletix.dsp.datuner.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;

public class NuePageFragment_ViewBinding implements Unbinder {
  public NuePageFragment_ViewBinding(NuePageFragment target, View source) {
    target.mPrimaryText = Utils.findRequiredViewAsType(source, R.id.primaryText, "field 'mPrimaryText'", TextView.class);
    target.mSecondaryText = Utils.findRequiredViewAsType(source, R.id.secondaryText, "field 'mSecondaryText'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
    target.mCloseButton = Utils.findRequiredViewAsType(source, R.id.closeButton, "field 'mCloseButton'", ImageView.class);
  }

  /**
   * Nothing is cleared, so the fragment's view fields keep their references after unbinding.
   */
  @Override
  public void unbind() {
  }
}

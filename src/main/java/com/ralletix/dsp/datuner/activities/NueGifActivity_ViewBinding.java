/*
 * Binds NueGifActivity's view fields to views found by id under a given root, and wires its two
 * buttons to the activity's click methods. findRequiredView fails with the quoted field
 * description when an id is absent, which makes the message name the field. unbind clears the
 * fields and the click listeners and can succeed only once per binding.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;

public class NueGifActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which uses it to detect a second call.
   */
  private NueGifActivity target;

  /**
   * Kept so that unbind can remove the listener from the same view it was set on.
   */
  private View viewStartTrialButton;

  private View viewCloseButton;

  public NueGifActivity_ViewBinding(final NueGifActivity target, View source) {
    this.target = target;

    View view;
    target.mContent = Utils.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mContentElements = Utils.findRequiredView(source, R.id.contentElements, "field 'mContentElements'");
    target.mBackground = Utils.c(source, R.id.background, "field 'mBackground'", ImageView.class);
    target.mImage = Utils.c(source, R.id.image, "field 'mImage'", ImageView.class);
    target.mPrimaryText = Utils.c(source, R.id.primaryText, "field 'mPrimaryText'", TextView.class);
    target.mSecondaryText = Utils.c(source, R.id.secondaryText, "field 'mSecondaryText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.startTrialButton, "field 'mStartTrialButton' and method 'onClickStartTrialButton'");
    target.mStartTrialButton = Utils.a(view, R.id.startTrialButton, "field 'mStartTrialButton'", Button.class);
    viewStartTrialButton = view;
    // DebouncingOnClickListener ignores a click that arrives right after a previous one, so a
    // double tap does not launch the purchase flow twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStartTrialButton();
      }
    });
    target.mBottomText = Utils.c(source, R.id.bottomText, "field 'mBottomText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.closeButton, "field 'mCloseButton' and method 'onClickCloseButton'");
    target.mCloseButton = Utils.a(view, R.id.closeButton, "field 'mCloseButton'", ImageView.class);
    viewCloseButton = view;
    // Debounced the same way, so a double tap does not open the permissions screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCloseButton();
      }
    });
    target.mProgressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
  }

  @Override
  public void unbind() {
    NueGifActivity target = this.target;
    // Because target is nulled below, a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContent = null;
    target.mContentElements = null;
    target.mBackground = null;
    target.mImage = null;
    target.mPrimaryText = null;
    target.mSecondaryText = null;
    target.mStartTrialButton = null;
    target.mBottomText = null;
    target.mCloseButton = null;
    target.mProgressBar = null;

    // Removing the listeners stops the views from calling into the activity after unbinding.
    viewStartTrialButton.setOnClickListener(null);
    viewStartTrialButton = null;
    viewCloseButton.setOnClickListener(null);
    viewCloseButton = null;
  }
}

/*
 * Looks up the views a MetronomeFragment needs in an inflated layout, stores each in one of the
 * fragment's fields, and routes clicks on three of them to fragment methods. The constructor does
 * all the work in one pass, so the fragment's fields are usable as soon as it returns. Each lookup
 * is required: if the layout lacks an id, Butter Knife throws an exception that quotes the
 * description string passed with it. unbind clears only the reference to the fragment; the fields
 * and click listeners set here stay in place.
 */
package com.ralletix.dsp.datuner.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.dsp.datuner.views.MetronomeTempoView;
import com.ralletix.dsp.datuner.views.MetronomeView;
import com.cyrolin.dsp.datuna.R;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;


public class MetronomeFragment_ViewBinding implements Unbinder {
  private MetronomeFragment target;

  /**
   * Holds the view that got a click listener in the constructor, kept beside the fragment's own
   * typed field for it.
   */
  private View playPauseButton;

  private View timeSignatureText;

  private View rhythmImage;

  public MetronomeFragment_ViewBinding(final MetronomeFragment target, View source) {
    this.target = target;

    target.mMetronomeView = Utils.findRequiredViewAsType(source, R.id.metronomeView, "field 'mMetronomeView'", MetronomeView.class);
    target.mBottom = Utils.findRequiredView(source, R.id.bottom, "field 'mBottom'");
    View view;
    // The description names both the field and the click method, so a missing-view error points at
    // both bindings.
    view = Utils.findRequiredView(source, R.id.playPauseButton, "field 'mPlayPauseButton' and method 'onClickStartTrialButton'");
    // castView checks the view found above against FloatingActionButton before storing it, so a
    // wrong widget type in the layout fails here rather than at first use.
    target.mPlayPauseButton = Utils.castView(view, R.id.playPauseButton, "field 'mPlayPauseButton'", FloatingActionButton.class);
    playPauseButton = view;
    // Butter Knife's debouncing listener passes a click to doClick only if it does not drop it as
    // a rapid repeat, so the handler is not run twice by a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View v) {
        target.onClickStartTrialButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.timeSignatureText, "field 'mTimeSignatureText' and method 'onTimeSignatureClick'");
    target.mTimeSignatureText = Utils.castView(view, R.id.timeSignatureText, "field 'mTimeSignatureText'", TextView.class);
    timeSignatureText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View v) {
        target.onTimeSignatureClick();
      }
    });
    // The tempo view needs no click handling, so it is looked up and typed in one step, with no
    // separate view field.
    target.mTempoView = Utils.findRequiredViewAsType(source, R.id.tempoView, "field 'mTempoView'", MetronomeTempoView.class);
    view = Utils.findRequiredView(source, R.id.rhythmImage, "field 'mRhythmImage' and method 'onRhythmClick'");
    target.mRhythmImage = Utils.castView(view, R.id.rhythmImage, "field 'mRhythmImage'", ImageView.class);
    rhythmImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        android.view.View v) {
        target.onRhythmClick();
      }
    });
    target.mAdViewContainer = Utils.findRequiredViewAsType(source, R.id.adViewContainer, "field 'mAdViewContainer'", ViewGroup.class);
    target.mNativeAdView = Utils.findRequiredViewAsType(source, R.id.nativeAdView, "field 'mNativeAdView'", TemplateView.class);
  }

  @Override
  public void unbind() {
    // Drops the fragment reference so this binding no longer holds the fragment.
    target = null;
  }
}

/*
 * Connects LandingFragment to its inflated layout. The constructor finds each required view by id,
 * stores it in the fragment's field and attaches debounced click listeners to six views that
 * forward to the fragment's handlers. It then reads the corner radius in pixels. It runs from
 * ButterKnife.bind in onCreateView, and unbind reverses it by nulling all seventeen view fields
 * and removing the six listeners; a second unbind throws.
 */
package com.ralletix.dsp.datuner.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.nativead.NativeAdView;

public class LandingFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, and a null here marks the bindings as already released.
   */
  private LandingFragment target;

  /**
   * The six clickable views are kept here so unbind can still remove their listeners after the
   * fragment's own fields are nulled.
   */
  private View tunerView;

  private View metronomeView;

  private View removeAdsView;

  private View themesView;

  private View practiceView;

  private View goProView;

  public LandingFragment_ViewBinding(final LandingFragment target, View source) {
    this.target = target;

    // findRequiredView throws when the id is absent from the layout, and the description string
    // names the field in that error.
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    View view;
    view = Utils.findRequiredView(source, R.id.tuner, "field 'mTuner' and method 'onTunerClick'");
    target.mTuner = view;
    tunerView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap runs the
    // handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTunerClick();
      }
    });
    target.mTunerText = Utils.findRequiredViewAsType(source, R.id.tunerText, "field 'mTunerText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.metronome, "field 'mMetronome' and method 'onMetronomeClick'");
    target.mMetronome = view;
    metronomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMetronomeClick();
      }
    });
    target.mMetronomeText = Utils.findRequiredViewAsType(source, R.id.metronomeText, "field 'mMetronomeText'", TextView.class);
    target.mAdViewContainer = Utils.findRequiredViewAsType(source, R.id.adViewContainer, "field 'mAdViewContainer'", ViewGroup.class);
    target.mAdProgress = Utils.findRequiredViewAsType(source, R.id.adProgress, "field 'mAdProgress'", ProgressBar.class);
    target.mNativeAdView = Utils.findRequiredViewAsType(source, R.id.nativeAdView, "field 'mNativeAdView'", NativeAdView.class);
    view = Utils.findRequiredView(source, R.id.removeAdsButton, "field 'mRemoveAdsButton' and method 'onRemoveAdsButtonClick'");
    // The remove-ads view is found as a plain View for its listener, then castView checks that it
    // is a Button before assigning the field.
    target.mRemoveAdsButton = Utils.castView(view, R.id.removeAdsButton, "field 'mRemoveAdsButton'", Button.class);
    removeAdsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveAdsButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.themes, "field 'mThemes' and method 'onThemesClick'");
    target.mThemes = view;
    themesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onThemesClick();
      }
    });
    target.mThemesText = Utils.findRequiredViewAsType(source, R.id.themesText, "field 'mThemesText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.practice, "field 'mPractice' and method 'onPracticeClick'");
    target.mPractice = view;
    practiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPracticeClick();
      }
    });
    target.mPracticeText = Utils.findRequiredViewAsType(source, R.id.practiceText, "field 'mPracticeText'", TextView.class);
    target.mGoProElements = Utils.findRequiredView(source, R.id.goProElements, "field 'mGoProElements'");
    view = Utils.findRequiredView(source, R.id.goPro, "field 'mGoPro' and method 'onGoProClick'");
    target.mGoPro = view;
    goProView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoProClick();
      }
    });
    target.mGoProTitle = Utils.findRequiredViewAsType(source, R.id.goProTitle, "field 'mGoProTitle'", TextView.class);
    target.mGoProBody = Utils.findRequiredViewAsType(source, R.id.goProBody, "field 'mGoProBody'", TextView.class);

    // getDimensionPixelSize converts the dimension to whole pixels for the context of the inflated
    // view.
    target.mCornerRadius = source.getContext().getResources().getDimensionPixelSize(R.dimen.landing_buttons_corner_radius);
  }

  @Override
  public void unbind() {
    LandingFragment target = this.target;
    // Calling unbind twice fails here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mTuner = null;
    target.mTunerText = null;
    target.mMetronome = null;
    target.mMetronomeText = null;
    target.mAdViewContainer = null;
    target.mAdProgress = null;
    target.mNativeAdView = null;
    target.mRemoveAdsButton = null;
    target.mThemes = null;
    target.mThemesText = null;
    target.mPractice = null;
    target.mPracticeText = null;
    target.mGoProElements = null;
    target.mGoPro = null;
    target.mGoProTitle = null;
    target.mGoProBody = null;

    // The listeners are removed through the views kept in this object, since the fragment's fields
    // were just set to null.
    tunerView.setOnClickListener(null);
    tunerView = null;
    metronomeView.setOnClickListener(null);
    metronomeView = null;
    removeAdsView.setOnClickListener(null);
    removeAdsView = null;
    themesView.setOnClickListener(null);
    themesView = null;
    practiceView.setOnClickListener(null);
    practiceView = null;
    goProView.setOnClickListener(null);
    goProView = null;
  }
}

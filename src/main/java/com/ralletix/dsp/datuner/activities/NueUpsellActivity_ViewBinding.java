/*
 * Fills NueUpsellActivity's view fields by id from a root view and routes taps on the start-trial
 * button to onClickStartTrialButton. ButterKnife.bind(this) creates it, so binding again after
 * setContentView points every field at the new layout.
 */
package com.ralletix.dsp.datuner.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

public class NueUpsellActivity_ViewBinding implements Unbinder {
  public NueUpsellActivity_ViewBinding(final NueUpsellActivity target, View source) {
    target.mContent = Utils.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mContentElements = Utils.findRequiredView(source, R.id.contentElements, "field 'mContentElements'");
    target.mPager = Utils.c(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mPagerIndicator = Utils.c(source, R.id.pagerIndicator, "field 'mPagerIndicator'", WormDotsIndicator.class);
    View view;
    // findRequiredView throws when the id is missing, so any layout bound this way must contain
    // every id listed here.
    view = Utils.findRequiredView(source, R.id.startTrialButton, "field 'mStartTrialButton' and method 'onClickStartTrialButton'");
    target.mStartTrialButton = Utils.a(view, R.id.startTrialButton, "field 'mStartTrialButton'", Button.class);
    // Quick repeated taps are filtered out before they reach onClickStartTrialButton.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickStartTrialButton();
      }
    });
    target.mBottomText = Utils.c(source, R.id.bottomText, "field 'mBottomText'", TextView.class);
    target.mProgressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
  }

  @Override
  public void unbind() {
    // Bindings are left in place.
  }
}

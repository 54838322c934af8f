package com.ralletix.dsp.datuner.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.applovin.sdk.R;

import bindings.ViewFinder;

/**
 * Assigns each view field of the holder from the row view, matched by id and expected type. The
 * string argument names the field being filled.
 */
public class PracticeSessionsAdapter$PracticeSessionViewHolder_ViewBinding implements Unbinder {
  private PracticeSessionsAdapter.PracticeSessionViewHolder target;

  public PracticeSessionsAdapter$PracticeSessionViewHolder_ViewBinding(
      PracticeSessionsAdapter.PracticeSessionViewHolder target, View source) {
    this.target = target;

    target.mIcon = ViewFinder.findViewAsType(source, R.id.icon, "field 'mIcon'", ImageView.class);
    target.mDateText = ViewFinder.findViewAsType(source, com.cyrolin.dsp.datuna.R.id.dateText, "field 'mDateText'", TextView.class);
    target.mDurationText = ViewFinder.findViewAsType(source, com.cyrolin.dsp.datuna.R.id.durationText, "field 'mDurationText'", TextView.class);
    target.mShare = ViewFinder.findViewAsType(source, com.cyrolin.dsp.datuna.R.id.share, "field 'mShare'", ImageView.class);
  }
}

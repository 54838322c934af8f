/*
 * Wires the four child views of a practice-session row into the holder's fields by view id, each
 * looked up as optional and cast to its field's type. unbind only drops this object's reference to
 * the holder and leaves the holder's fields assigned.
 */
package com.ralletix.dsp.datuner.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;


public class PracticeSessionsAdapter$PracticeSessionViewHolder_ViewBinding implements Unbinder {
  private PracticeSessionsAdapter.PracticeSessionViewHolder target;

  public PracticeSessionsAdapter$PracticeSessionViewHolder_ViewBinding(
      PracticeSessionsAdapter.PracticeSessionViewHolder target, View source) {
    this.target = target;

    target.mIcon = Utils.findOptionalViewAsType(source, R.id.icon, "field 'mIcon'", ImageView.class);
    target.mDateText = Utils.findOptionalViewAsType(source, R.id.dateText, "field 'mDateText'", TextView.class);
    target.mDurationText = Utils.findOptionalViewAsType(source, R.id.durationText, "field 'mDurationText'", TextView.class);
    target.mShare = Utils.findOptionalViewAsType(source, R.id.share, "field 'mShare'", ImageView.class);
  }

  @Override
  public void unbind() {
    target = null;
  }
}

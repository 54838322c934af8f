/*
 * Assigns each view field of GoProButton from the inflated tree by id and expected type, and
 * ButterKnife.bind locates this class by its name. A missing id or a wrong type fails during
 * binding, and the quoted field name appears in the error. unbind only drops the stored target.
 */
package com.ralletix.dsp.datuner.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyrolin.dsp.datuna.R;
import butterknife.internal.Utils;

public class GoProButton_ViewBinding implements Unbinder {
  private GoProButton target;

  public GoProButton_ViewBinding(GoProButton target, View source) {
    this.target = target;

    target.mBackground = Utils.findRequiredViewAsType(source, R.id.background, "field 'mBackground'", ImageView.class);
    target.mBackgroundShadow = Utils.findRequiredViewAsType(source, R.id.backgroundShadow, "field 'mBackgroundShadow'", ImageView.class);
    target.mForeground = Utils.findRequiredViewAsType(source, R.id.foreground, "field 'mForeground'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubTitle'", TextView.class);
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    target = null;
  }
}

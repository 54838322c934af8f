/*
 * Fills the native-ad row holder of ThemesAdapter by view id: the title text and ad view are
 * looked up as optional and cast to their types, while the container is taken with a plain
 * findViewById. unbind only clears this object's reference to the holder.
 */
package com.ralletix.dsp.datuner.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;
import com.google.android.gms.ads.nativead.NativeAdView;


public class ThemesAdapter$NativeAdViewHolder_ViewBinding implements Unbinder {
  private ThemesAdapter.NativeAdViewHolder target;

  public ThemesAdapter$NativeAdViewHolder_ViewBinding(ThemesAdapter.NativeAdViewHolder target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findOptionalViewAsType(source, R.id.titleTextView, "field 'mTitleTextView'", TextView.class);
    target.mAdView = Utils.findOptionalViewAsType(source, R.id.ad_view, "field 'mAdView'", NativeAdView.class);
    target.mAdContainer = source.findViewById(R.id.ad_container);
  }

  @Override
  public void unbind() {
    target = null;
  }
}

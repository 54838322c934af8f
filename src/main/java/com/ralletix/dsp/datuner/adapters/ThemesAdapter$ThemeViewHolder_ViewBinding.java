/*
 * Fills the theme row holder of ThemesAdapter by view id: the title, check image and preview image
 * are looked up as optional and cast to their types, and the progress view is taken with a plain
 * findViewById as a generic View. unbind only clears this object's reference to the holder.
 */
package com.ralletix.dsp.datuner.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrolin.dsp.datuna.R;


public class ThemesAdapter$ThemeViewHolder_ViewBinding implements Unbinder {
  private ThemesAdapter.ThemeViewHolder target;

  public ThemesAdapter$ThemeViewHolder_ViewBinding(ThemesAdapter.ThemeViewHolder target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findOptionalViewAsType(source, R.id.titleTextView, "field 'mTitleTextView'", TextView.class);
    target.mCheckImage = Utils.findOptionalViewAsType(source, R.id.checkImage, "field 'mCheckImage'", ImageView.class);
    target.mPreviewImage = Utils.findOptionalViewAsType(source, R.id.previewImage, "field 'mPreviewImage'", ImageView.class);
    target.mPreviewProgress = source.findViewById(R.id.previewProgress);
  }

  @Override
  public void unbind() {
    target = null;
  }
}
